/*
 * App-wide lookups for the screens: the theme index chosen once in onCreate and the app name
 * shown in the "listening to" line when there is no track text.
 */
package com.lorririx.myapps;

import android.content.Context;

public final class AppUtils {

	private AppUtils() {
	}

	// The app has one theme, index 0.
	public static int getThemeIndex(Context context) {
		return 0;
	}

	public static String getAppName(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}

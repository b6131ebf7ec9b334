/*
 * Stand-in for the ad SDK's helper: shows no ads. setupContentAd hides the ad container; the other
 * calls do nothing.
 */
package com.lorririx.myapps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void setupContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}

	public static void onInterstitialFinished() {
	}
}

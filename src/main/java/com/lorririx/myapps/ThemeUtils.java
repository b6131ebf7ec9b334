/*
 * Reads colours and resources from the current theme: the style a theme attribute points to, a
 * context themed with it, and the primary, inactive and attribute colours the screens tint their
 * controls with.
 */
package com.lorririx.myapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	// The resource id the attribute points to, 0 when the theme does not set it.
	public static int getResourceIdFromAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	// The themed android:textColorPrimary.
	public static int getTextColor(Context themed) {
		return getColorFromAttr(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The themed android:textColorSecondary; when the theme has none, activeColor at about 40 %
	 * alpha.
	 */
	public static int getInactiveColor(Context themed, int activeColor) {
		TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			if (array.hasValue(0)) {
				return array.getColor(0, activeColor);
			}
		} finally {
			array.recycle();
		}
		return Color.argb(Color.alpha(activeColor) * 2 / 5, Color.red(activeColor), Color.green(activeColor),
				Color.blue(activeColor));
	}

	// The colour of a theme attribute (a colour or a colour state list's default), black if unset.
	public static int getColorFromAttr(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, Color.BLACK);
		} finally {
			array.recycle();
		}
	}
}

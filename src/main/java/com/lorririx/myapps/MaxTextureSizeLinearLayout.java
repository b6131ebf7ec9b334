/*
 * Records the hardware canvas's maximum bitmap width and height in TextureLimits on the first
 * draw, then stops drawing.
 */
package com.lorririx.myapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
		// LinearLayout skips onDraw by default, so this flag is needed to reach the measuring
		// code.
		setWillNotDraw(false);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			if (canvas.isHardwareAccelerated()) {

				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Later frames skip onDraw, so a first draw without hardware acceleration leaves the
		// limits unset.
		setWillNotDraw(true);
	}
}

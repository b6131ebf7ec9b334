/*
 * Sets the Glide builder's decode format to prefer ARGB_8888 bitmaps.
 */
package com.lorririx.myapps;

import com.bumptech.glide.module.GlideModule;
import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {

		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) { }
}

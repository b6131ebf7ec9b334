/*
 * Sets the Glide builder's decode format to prefer ARGB_8888 bitmaps.
 */
package com.lorririx.myapps;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {

		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

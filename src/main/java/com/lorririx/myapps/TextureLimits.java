/*
 * The largest bitmap size the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on
 * its first hardware-accelerated draw; 0 while unknown.
 */
package com.lorririx.myapps;

public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits() {}
}

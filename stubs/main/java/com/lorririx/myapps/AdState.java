/*
 * Stand-in for the ad SDK's interstitial states (no ads are shown): distinct codes compared with
 * InterstitialHelperBase.getState().
 */
package com.lorririx.myapps;

public final class AdState {

	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_COMPLETE = 2;
	public static final int ON_CLOSE = 3;

	private AdState() {
	}
}

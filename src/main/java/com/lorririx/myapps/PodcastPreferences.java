/*
 * The podcast playback preferences the screens read when they start: the player type is always
 * streaming.
 */
package com.lorririx.myapps;

import android.content.Context;

public final class PodcastPreferences {

	private PodcastPreferences() {}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

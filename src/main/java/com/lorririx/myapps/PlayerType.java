/*
 * How the playback service plays a podcast track. Streaming is the only kind; its ordinal 0 is
 * the PLAYER_TYPE extra the screens send.
 */
package com.lorririx.myapps;

public enum PlayerType {
	STREAM
}

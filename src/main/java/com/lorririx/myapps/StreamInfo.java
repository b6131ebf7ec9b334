/*
 * What a live stream's Shoutcast v1 status page (7.html) tells: listeners, whether the stream is
 * up, its bitrate and the song now playing. StreamInfo.empty() stands for "no info" and is compared
 * by reference.
 */
package com.lorririx.myapps;

public final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	/** Not 0 while the stream is online. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	StreamInfo() {}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song now playing; "" when the page names none. */
	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}

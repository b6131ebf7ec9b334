/*
 * The tags read from an audio file by the track-info tasks. Each may be null.
 */
package com.lorririx.myapps;

public final class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;
}

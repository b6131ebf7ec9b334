/*
 * Receives the tags an AssetTrackInfoTask or RemoteTrackInfoTask read from a track, on the UI
 * thread: once, null when nothing could be read; only onCancelled() after the task is cancelled.
 */
package com.lorririx.myapps;

public interface TrackInfoCallback {

	void onTrackInfo(TrackMetadata metadata);

	default void onCancelled() {}
}

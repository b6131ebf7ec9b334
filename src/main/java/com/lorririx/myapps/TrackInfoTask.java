/*
 * Base of the background tasks that look up what the track-info dialog shows: a live stream's
 * status page (HtmlFetchTask) or a file's tags (AssetTrackInfoTask, RemoteTrackInfoTask). The
 * screens keep the running one in a single field so that they can cancel it.
 */
package com.lorririx.myapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** Title, artist, album and year (the date when no year) of the retriever's source; null when none is there. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (metadata.year == null || metadata.year.length() == 0) {
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
			return null;
		}
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

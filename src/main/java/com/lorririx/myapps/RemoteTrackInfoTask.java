/*
 * Reads the tags (title, artist, album, year) of an audio file given by a URI: an http(s) URL is
 * read from the server, anything else is taken as a file path (a cached or local file). The
 * callback hears once on the UI thread (null when nothing could be read); after cancel(true) only
 * onCancelled().
 */
package com.lorririx.myapps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
	private final TrackInfoCallback callback;

	public RemoteTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			if (isCancelled()) {
				return null;
			}
			return readTags(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}

	@Override
	protected void onCancelled() {
		callback.onCancelled();
	}
}

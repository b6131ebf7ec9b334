/*
 * Reads the tags (title, artist, album, year) of an audio file bundled in the app's assets, from
 * the descriptor the screen opened with getAssets().openFd(..). The callback hears once on the UI
 * thread (null when nothing could be read); after cancel(true) only onCancelled().
 */
package com.lorririx.myapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final TrackInfoCallback callback;

	public AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			if (isCancelled()) {
				return null;
			}
			return readTags(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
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

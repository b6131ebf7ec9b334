/*
 * Downloads one remote file per start intent (FROM_URI into TO_PATH, with the ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES), one after the other on the IntentService's worker thread,
 * and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The bytes go to TO_PATH.part and
 * are renamed to TO_PATH when complete, so a file at TO_PATH is always whole. A CANCEL intent is
 * handled at once in onStartCommand: it stops the running download of its FROM_URI.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand runs
 * on the main thread; mCancelled is the only state the two share, hence the synchronized set.
 */
public class FileDownloader extends IntentService {

	/**
	 * A CANCEL intent without the FROM_URI extra marks nothing.
	 */
	public static final String ACTION_CANCEL = "com.lorririx.myapps.FileDownloader.action.CANCEL";
	/**
	 * Every broadcast carries FROM_URI and the default category; DOWNLOADING and DOWNLOADED add
	 * TO_PATH, DOWNLOADED also adds AUTOPLAY, and ERROR adds the message.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.lorririx.myapps.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.lorririx.myapps.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.lorririx.myapps.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.lorririx.myapps.FileDownloader.broadcast.ERROR";

	// URLs whose download is cancelled; a CANCEL clears its URL when its turn in the queue comes
	private final Set<String> mCancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Marking here, before the intent is queued, is what lets a download that is already
		// running see the cancel; onHandleIntent would reach this CANCEL only after that download
		// had ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromURI != null) {
				mCancelled.add(fromURI);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// every download queued before this CANCEL has ended
			mCancelled.remove(fromURI);
			return;
		}
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
		final File file = new File(toPath);
		if (!overwrite && file.exists()) {
			// an earlier download of the same URL has brought it already
			broadcastDownloaded(fromURI, toPath, autoplay);
			return;
		}
		// Sent before connecting, so a listener hears DOWNLOADING even when the request then
		// fails.
		broadcastDownloading(fromURI, toPath);
		// Bytes land in the .part file so toPath never holds a partial download; the cancel,
		// rename-failure and IOException branches delete it.
		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			// Each timeout is 15 s; a stalled connect or read throws SocketTimeoutException, which
			// is an IOException, and ends in the catch below as an error.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status but 200 ends here before a byte is written, with the code and reason
			// phrase in the message.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromURI, getString(R.string.unable_to_download_file, fromURI,
						code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null) {
				// Parameters after the semicolon are dropped: text/html; charset=UTF-8 becomes
				// text/html, which is then compared with each refused type, ignoring case.
				String mimeType = type.split(";")[0].trim();
				for (String refused : unacceptable) {
					if (refused.equalsIgnoreCase(mimeType)) {
						broadcastError(fromURI, getString(R.string.unable_to_download_file, fromURI, mimeType));
						return;
					}
				}
			}
			// The mkdirs result is not checked; a missing folder surfaces as FileNotFoundException
			// from the stream below, which is caught as an IOException.
			file.getParentFile().mkdirs();
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read of up to 8192 bytes, so a cancel takes effect within
					// one buffer or one read timeout.
					if (mCancelled.contains(fromURI)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// The second test catches a cancel that came after the last read; even a finished
			// download is then discarded.
			if (cancelled || mCancelled.contains(fromURI)) {
				part.delete();
				sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromURI));
			} else if ((overwrite && file.exists() && !file.delete()) || !part.renameTo(file)) {
				part.delete();
				broadcastError(fromURI, getString(R.string.unable_to_download_file, fromURI, toPath));
			} else {
				broadcastDownloaded(fromURI, toPath, autoplay);
			}
		} catch (IOException e) {
			part.delete();
			broadcastError(fromURI, getString(R.string.unable_to_download_file, fromURI, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * putExtra returns the same intent, so callers chain their own extras onto this base.
	 */
	private static Intent newBroadcast(String action, String fromURI) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
		return broadcast;
	}

	private void broadcastDownloading(String fromURI, String toPath) {
		sendBroadcast(newBroadcast(BROADCAST_DOWNLOADING, fromURI).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
	}

	private void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) {
		sendBroadcast(newBroadcast(BROADCAST_DOWNLOADED, fromURI).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
	}

	private void broadcastError(String fromURI, String message) {
		sendBroadcast(newBroadcast(BROADCAST_ERROR, fromURI).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}
}

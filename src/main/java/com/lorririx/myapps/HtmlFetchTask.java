/*
 * Reads a live stream's Shoutcast v1 status page: from the stream URI (http://host:port/...) it
 * fetches http://host:port/7.html, strips the tags and splits the text into the seven fields
 * currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate, songTitle.
 * The listener hears on the UI thread: the info, or onLookupError(streamUri, status) followed by
 * onLookupResult(null); after cancel(true) only onCancelled().
 */
package com.lorririx.myapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HtmlFetchTask extends TrackInfoTask<String, StreamInfo> {

	/** The page was read but is not a 7.html line. */
	static final int STATUS_NOT_STATUS_PAGE = -1;
	/** Reading failed (I/O, timeout, unknown host); may work another time. */
	static final int STATUS_IO_ERROR = -2;
	/** Malformed URL, an answer other than 200, or a body that is not HTML. */
	static final int STATUS_BAD_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 10000;
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";

	public interface ItemListener {
		void onLookupResult(StreamInfo info);

		default void onLookupError(String uri, int status) {}

		default void onCancelled() {}
	}

	private final ItemListener listener;
	private String streamUri;
	private int status;

	public HtmlFetchTask(ItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		streamUri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				status = STATUS_BAD_PAGE;
				return null;
			}
			String contentType = connection.getContentType();
			if (contentType == null || !contentType.toLowerCase().contains("html")) {
				status = STATUS_BAD_PAGE;
				return null;
			}
			String text = readBody(connection).replaceAll("<[^>]*>", "").trim();
			StreamInfo info = parse(text);
			if (info == null) {
				status = STATUS_NOT_STATUS_PAGE;
			}
			return info;
		} catch (MalformedURLException e) {
			status = STATUS_BAD_PAGE;
			return null;
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readBody(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return new String(body.toByteArray(), "UTF-8");
	}

	/** The seven comma fields of a 7.html line (the song title may hold commas), or null. */
	private static StreamInfo parse(String text) {
		String[] parts = text.split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(parts[0].trim());
			info.streamStatus = Integer.parseInt(parts[1].trim());
			info.peakListeners = Integer.parseInt(parts[2].trim());
			info.maxListeners = Integer.parseInt(parts[3].trim());
			info.uniqueListeners = Integer.parseInt(parts[4].trim());
			info.bitrate = Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = parts[6].trim();
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onLookupError(streamUri, status);
		}
		listener.onLookupResult(info);
	}

	@Override
	protected void onCancelled() {
		listener.onCancelled();
	}
}

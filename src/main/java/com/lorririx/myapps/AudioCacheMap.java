/*
 * The audio cache's records, keyed by URL, and where the cached files lie: one file per URL in
 * <java.io.tmpdir>/audio_cache, named by the SHA-1 of the URL. A file found there for a URL the map
 * does not know is adopted, so cached files stay usable after the process restarts. Travels in
 * intents as a Parcelable (the listener stays behind); AudioCacheSaver / AudioCacheLoader keep it
 * in a file as JSON.
 */
package com.lorririx.myapps;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorririx.myapps.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one CacheItem per URL in a HashMap guarded by this object's lock: setters create a record
 * on first use, getters fall back to neutral values for unknown URLs without creating one, and
 * setStatus reports each change to the one registered listener. pathFor gives each URL a fixed
 * file name, so whoever downloads a file and whoever plays it find the same path. The JSON and
 * Parcel forms write the same six fields per record, which their readers take back in the same
 * order.
 */
public class AudioCacheMap implements CacheServiceConnection, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** The cache folder; Android points java.io.tmpdir at the app's cache dir. */
	static String cacheFolder() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** Where the file of a URL is cached: the folder, the URL's SHA-1 in hex, the extension of its path. */
	static String pathFor(String fromURI) {
		String extension = ".mp3";
		String path = Uri.parse(fromURI).getPath();
		if (path != null) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			if (dot >= 0 && dot < name.length() - 1) {
				extension = name.substring(dot);
			}
		}
		StringBuilder hex = new StringBuilder();
		try {
			// The digest covers the whole URL, query included, and its 20 bytes give a
			// 40-character name; masking with 0xff makes each byte print as exactly two hex
			// digits.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(fromURI.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return new File(cacheFolder(), hex + extension).getPath();
	}

	/**
	 * Creates and stores a blank record on first use; its callers are synchronized or fill a map
	 * no other thread holds yet.
	 */
	private CacheItem itemFor(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public synchronized boolean hasItem(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public synchronized boolean isCached(String fromURI) {
		// A URL with no record but with a file at pathFor is adopted as downloaded with that path,
		// so getPath and getFileName see it afterwards; a URL that has a record is answered from
		// the record alone.
		CacheItem item = items.get(fromURI);
		if (item == null) {
			String path = pathFor(fromURI);
			if (!new File(path).exists()) {
				return false;
			}
			item = itemFor(fromURI);
			item.downloaded = true;
			item.path = path;
		}
		return item.downloaded;
	}

	@Override
	public synchronized CacheStatus getStatus(String fromURI) {
		CacheItem item = items.get(fromURI);
		return (item != null) ? item.status : CacheStatus.NONE;
	}

	@Override
	public synchronized CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized String getPath(String fromURI) {
		CacheItem item = items.get(fromURI);
		return (item != null) ? item.path : "";
	}

	@Override
	public synchronized String getFileName(String fromURI) {
		CacheItem item = items.get(fromURI);
		return (item != null) ? new File(item.path).getName() : "";
	}

	@Override
	public String getCachePath() {
		return cacheFolder();
	}

	@Override
	public String createTempPath(String fromURI) {
		return pathFor(fromURI);
	}

	@Override
	public synchronized void setFlag(String fromURI, boolean value) {
		itemFor(fromURI).downloaded = value;
	}

	@Override
	public synchronized void setPath(String fromURI, String path) {
		itemFor(fromURI).path = path;
	}

	@Override
	public synchronized void setItem(String fromURI, int size, CacheStatus status) {
		// The size is set here and the status through setStatus, so the listener hears of it; the
		// lock is re-entrant, so the nested call does not block.
		CacheItem item = itemFor(fromURI);
		item.size = size;
		setStatus(fromURI, status);
	}

	@Override
	public synchronized void setStatus(String fromURI, CacheStatus status) {
		// The listener runs on the caller's thread while this lock is held.
		itemFor(fromURI).status = status;
		if (listener != null) {
			listener.onStatusChanged(fromURI, status);
		}
	}

	@Override
	public synchronized void setProgress(String fromURI, int progress) {
		itemFor(fromURI).progress = progress;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	// File form (AudioCacheSaver / AudioCacheLoader)
	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("uri", entry.getKey());
			object.put("status", item.status.name());
			object.put("downloaded", item.downloaded);
			object.put("path", item.path);
			object.put("size", item.size);
			object.put("progress", item.progress);
			array.put(object);
		}
		return array.toString();
	}

	static AudioCacheMap fromJson(String json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			// A URI listed twice maps to one record and the later entry wins; a missing field or
			// unknown status throws, so one bad entry fails the whole load.
			CacheItem item = map.itemFor(object.getString("uri"));
			item.status = CacheStatus.valueOf(object.getString("status"));
			item.downloaded = object.getBoolean("downloaded");
			item.path = object.getString("path");
			item.size = object.getInt("size");
			item.progress = object.getInt("progress");
		}
		return map;
	}

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The count comes first so CREATOR knows how many records follow; the listener is not
		// written.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.size);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = map.itemFor(in.readString());
				item.status = CacheStatus.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.path = in.readString();
				item.size = in.readInt();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

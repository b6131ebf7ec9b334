/*
 * A screen's list of tracks with its current position, its shuffle and repeat modes and the
 * playback state shown in the rows. One object is shared between a screen and AudioService.
 * PlaylistBuilder makes playlists from a screen's four track arrays (expanding podcast feeds on a
 * manager's worker thread); PlaylistFile saves and loads them as JSON in app-private storage.
 */
package com.lorririx.myapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * currentIndex is -1 when nothing is current; index reads go through isValidIndex, so an
 * out-of-range index reads as null and setCurrentIndex stores -1 for it. Fields are public and
 * unsynchronized; the items list is changed only by shuffle, the builder and fromJson.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * Only next reads it: TRACK_COMPLETED is what lets ONE_TRACK hold the current track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public String id;
	public String folder;
	public String title;
	public String creator;
	public String annotation;
	public String info;
	public String image;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Saved by toJson but not read back by fromJson, so a loaded playlist starts Stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public ExpandMode expandMode;
	public String activityClassName;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Either -1 or a valid index: setCurrentIndex, previous and next keep it so, and items are
	 * never removed.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * -1 never counts as current, even when nothing is current.
	 */
	public boolean isCurrentIndex(int index) {
		return index != -1 && index == getCurrentIndex();
	}

	/**
	 * Matches by AudioItem.isSameAs rather than by reference; the first match wins, and -1 means
	 * none.
	 */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	/**
	 * A null uri is never found; with duplicate uris the lowest index is returned.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** One step back in the current order; only ALL_TRACKS wraps from the first to the last. */
	public void previous() {
		if (items.isEmpty())
			return;
		// With 3 items, index 1 goes to 0, and index 0 goes to 2 under ALL_TRACKS and stays 0
		// otherwise; -1 becomes 2 under ALL_TRACKS and 0 otherwise.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else if (currentIndex < 0) {
			currentIndex = 0;
		}
	}

	/**
	 * One step on in the current order. A completed track stays current under ONE_TRACK; at the
	 * end only ALL_TRACKS wraps to the first.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty())
			return;
		// The currentIndex >= 0 test lets a completion with nothing current still start at the
		// first track.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED && currentIndex >= 0)
			return;
		// With 3 items, -1 goes to 0 and 1 goes to 2; from 2 the index wraps to 0 under ALL_TRACKS
		// and stays at 2 otherwise.
		if (currentIndex < items.size() - 1) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/** Reorders the items now; the current item stays current at its new position. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// Shuffled in place whatever shuffleMode says; the current item is found again by
		// reference, so currentIndex follows it, and with nothing current it stays -1.
		Collections.shuffle(items);
		if (current != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) == current)
					currentIndex = i;
			}
		}
	}

	/** The same screen's playlist, possibly another instance of it. */
	public boolean isSamePlaylist(Playlist other) {
		// Two instances match when their ids are equal and not null; two playlists with null ids
		// match only when they are the same object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/** True when one of the track types is a podcast feed, which only a manager can expand. */
	public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
		// A zero id means no array: no types gives false, and no files makes every file lookup
		// null; each type word is resolved together with its file, as addTracks does.
		if (trackTypesArrayId == 0)
			return false;
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesArrayId);
		String[] files = trackFilesArrayId != 0 ? res.getStringArray(trackFilesArrayId) : new String[0];
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i], at(files, i)) == AudioItem.TrackType.FEED)
				return true;
		}
		return false;
	}

	/** Hook called before playlist comparisons. */
	public static void checkConsistency() {
	}

	/**
	 * A missing array or an index past its end gives null, so a titles array shorter than files
	 * leaves those titles null instead of throwing.
	 */
	private static String at(String[] array, int index) {
		return array != null && index < array.length ? array[index] : null;
	}

	/**
	 * Makes a playlist. A screen adds the tracks of its resource arrays on the UI thread; a
	 * manager adds them from the same arrays on its worker thread, where feed entries are
	 * downloaded and expanded into their episodes.
	 */
	public static class PlaylistBuilder {

		private static final String TAG = "PlaylistBuilder";
		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		public String playlistId;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String activityClassName;
		public String creator;
		public String annotation;
		public String info;
		public String image;

		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Set from another thread by cancel; the entry loop and the XML loop check it, and a
		 * cancelled build still returns the items gathered so far.
		 */
		private volatile boolean cancelled;
		/**
		 * Moves PENDING, RUNNING, DONE only in the array form of addTracks; a builder fed only by
		 * the resource form stays PENDING.
		 */
		private volatile int state = PENDING;
		/**
		 * Set by any failed feed and never cleared, so build returns null even though later
		 * entries were still added.
		 */
		private boolean failed;

		/**
		 * Leaves id and title null; the context is not kept.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** The non-feed entries of the four parallel arrays, without any network access. */
		public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] trackTypes = res.getStringArray(trackTypesId);
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(trackTypes, i), files[i]);
				// Feed entries are skipped here, not fetched; only the array form of addTracks
				// expands them.
				if (type != AudioItem.TrackType.FEED)
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
			}
			return this;
		}

		/** All entries, each feed fetched and replaced by its audio episodes; a failed feed fails the build. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = RUNNING;
			// Items accumulate across calls; cancel is checked between entries, so a feed being
			// fetched runs until its own loop sees the flag.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(trackTypes, i), files[i]);
				if (type == AudioItem.TrackType.FEED) {
					try {
						expandFeed(files[i], at(titles, i), at(descriptions, i));
					} catch (IOException | XmlPullParserException e) {
						Log.w(TAG, "feed " + files[i] + " not expanded: " + e);
						failed = true;
					}
				} else {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
			}
			state = DONE;
			return this;
		}

		private void expandFeed(String feedUrl, String fallbackTitle, String fallbackDescription) throws IOException, XmlPullParserException {
			// Parses the RSS in one pass, tracking whether the parser is inside an item or the
			// channel image; channel values overwrite the builder's creator, annotation, info and
			// image only when found, so with several feeds the last one found wins.
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status but 200 throws, which counts as a failed feed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode());
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, a prefixed tag such as itunes:author keeps its prefix in
				// getName, which the match below depends on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				List<AudioItem> episodes = new ArrayList<AudioItem>();
				String channelAuthor = null, channelDescription = null, channelLink = null, channelImage = null;
				boolean inItem = false, inImage = false;
				String itemTitle = null, itemDescription = null, enclosureUrl = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// Each item starts clean, so an item without its own title,
							// description or enclosure never inherits the previous one's.
							itemTitle = itemDescription = enclosureUrl = null;
						} else if ("image".equals(name) && !inItem) {
							inImage = true;
						} else if ("enclosure".equals(name) && inItem) {
							// Only enclosures whose type starts with audio/ count: an item with
							// only video/mp4 or no type is dropped, and with two audio enclosures
							// the last one wins.
							String type = parser.getAttributeValue(null, "type");
							if (type != null && type.startsWith("audio/"))
								enclosureUrl = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name) && inItem) {
							// Channel titles are not read; the playlist keeps the title given to
							// the builder.
							itemTitle = parser.nextText();
						} else if ("description".equals(name)) {
							if (inItem)
								itemDescription = parser.nextText();
							else
								channelDescription = parser.nextText();
						} else if ("url".equals(name) && inImage) {
							channelImage = parser.nextText();
						} else if ("link".equals(name) && !inItem && !inImage) {
							channelLink = parser.nextText();
						} else if (("itunes:author".equals(name) || "managingEditor".equals(name)) && !inItem) {
							String author = parser.nextText();
							if (channelAuthor == null)
								channelAuthor = author;
						}
					} else if (event == XmlPullParser.END_TAG) {
						if ("item".equals(name)) {
							inItem = false;
							// Episodes are REMOTE tracks; a blank title or description falls back
							// to the feed entry's own title and description from the arrays.
							if (enclosureUrl != null)
								episodes.add(new AudioItem(enclosureUrl, notEmpty(itemTitle) ? itemTitle : fallbackTitle,
										notEmpty(itemDescription) ? itemDescription : fallbackDescription, AudioItem.TrackType.REMOTE));
						} else if ("image".equals(name)) {
							inImage = false;
						}
					}
					event = parser.next();
				}
				// Episodes are added only after the loop, so an exception mid-feed adds none of
				// them, while a cancel mid-feed still adds those found.
				items.addAll(episodes);
				if (channelAuthor != null) creator = channelAuthor;
				if (channelDescription != null) annotation = channelDescription;
				if (channelLink != null) info = channelLink;
				if (channelImage != null) image = channelImage;
			} finally {
				connection.disconnect();
			}
		}

		private static boolean notEmpty(String s) {
			return s != null && s.trim().length() > 0;
		}

		/** The playlist, or null when a feed could not be expanded. */
		public Playlist build() {
			// Each call makes a new Playlist holding the same AudioItem objects; folder copies the
			// id, null modes keep Playlist's defaults and currentIndex starts at -1.
			if (failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.folder = playlistId;
			playlist.title = title;
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.info = info;
			playlist.image = image;
			if (shuffleMode != null)
				playlist.shuffleMode = shuffleMode;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			playlist.expandMode = expandMode;
			playlist.activityClassName = activityClassName;
			playlist.items.addAll(items);
			return playlist;
		}

		/**
		 * Does not interrupt a blocked connection or read; it takes effect at the next entry or
		 * XML event.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}
	}

	/**
	 * A playlist saved as JSON in app-private storage. Made empty to load a file, or from a
	 * playlist (a snapshot taken at once) to save one.
	 */
	public static class PlaylistFile {

		/**
		 * Set from another thread; load checks it on each read, and save checks it before writing
		 * and again before the rename.
		 */
		public enum CancelMode { NONE, CANCEL }

		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		/**
		 * Milliseconds since the epoch: set by save, or by load from the file's timestamp key.
		 */
		public long timestamp;
		public volatile CancelMode cancelMode = CancelMode.NONE;

		/**
		 * The snapshot made by the constructor or by load; it stays null for an empty PlaylistFile
		 * until a load parses.
		 */
		private JSONObject data;
		private volatile int state = PENDING;
		private boolean failed;

		public PlaylistFile() {
		}

		/**
		 * The JSON is built at once, so later changes to the playlist are not saved; a JSON error
		 * sets failed and leaves data null, and save then throws.
		 */
		public PlaylistFile(Playlist playlist) {
			try {
				data = toJson(playlist);
			} catch (JSONException e) {
				failed = true;
			}
		}

		/** Throws FileNotFoundException when there is no such file; unparsable content sets hasFailed. */
		public void load(Context context, String fileName) throws IOException {
			// A cancel during reading returns quietly with data unchanged and failed false;
			// callers tell that case apart by isCancelled.
			state = RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (isCancelled())
							return;
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				try {
					data = new JSONObject(bytes.toString("UTF-8"));
					// A missing or non-numeric timestamp throws here too and sets failed, after
					// data has already been assigned.
					timestamp = data.getLong("timestamp");
				} catch (JSONException e) {
					failed = true;
				}
			} finally {
				state = DONE;
			}
		}

		/**
		 * Each call builds a new Playlist; an unknown enum name makes valueOf throw
		 * IllegalArgumentException, and that is reported like a JSON error, as null with failed
		 * set.
		 */
		public Playlist read(Context context) {
			try {
				return fromJson(data);
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				return null;
			}
		}

		/** Writes the snapshot stamped with the current time to a temporary file, then renames it; a cancel throws and leaves the old file. */
		public void save(Context context, String fileName) throws IOException {
			state = RUNNING;
			try {
				if (data == null)
					throw new IOException("no playlist to save");
				if (isCancelled())
					throw new IOException("save cancelled");
				// The timestamp is put into the snapshot itself, so each save replaces the one
				// before.
				timestamp = System.currentTimeMillis();
				String text;
				try {
					data.put("timestamp", timestamp);
					text = data.toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				// The previous file is left in place until the rename, so a cancel or failed write
				// before it does not touch the saved playlist.
				String tempName = fileName + ".tmp";
				FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				File temp = context.getFileStreamPath(tempName);
				// This is the last cancel check; a cancel set after it no longer stops the save.
				if (isCancelled()) {
					temp.delete();
					throw new IOException("save cancelled");
				}
				// A false rename result throws with the temporary file's path in the message.
				if (!temp.renameTo(context.getFileStreamPath(fileName)))
					throw new IOException("cannot rename " + temp);
			} finally {
				state = DONE;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("creator", playlist.creator);
			json.put("annotation", playlist.annotation);
			json.put("info", playlist.info);
			json.put("image", playlist.image);
			json.put("activityClassName", playlist.activityClassName);
			// Enums are stored by name, so renaming a constant makes older files fail in
			// fromJson's valueOf; JSONObject.put with a null value drops the key, which text reads
			// back as null.
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playbackState", playlist.playbackState.name());
			// Saved as is; setCurrentIndex checks it on load, so an index past the items becomes
			// -1.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject row = new JSONObject();
				row.put("uri", item.uri);
				row.put("title", item.title);
				row.put("description", item.description);
				row.put("artist", item.artist);
				row.put("album", item.album);
				row.put("year", item.year);
				row.put("trackType", item.trackType.name());
				items.put(row);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = text(json, "id");
			playlist.title = text(json, "title");
			playlist.folder = text(json, "folder");
			playlist.creator = text(json, "creator");
			playlist.annotation = text(json, "annotation");
			playlist.info = text(json, "info");
			playlist.image = text(json, "image");
			playlist.activityClassName = text(json, "activityClassName");
			// getString throws for a missing mode and valueOf throws for an unknown name; read
			// catches both.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject row = items.getJSONObject(i);
				AudioItem item = new AudioItem(text(row, "uri"), text(row, "title"), text(row, "description"),
						AudioItem.TrackType.valueOf(row.getString("trackType")));
				item.artist = text(row, "artist");
				item.album = text(row, "album");
				item.year = text(row, "year");
				playlist.items.add(item);
			}
			// Set after the items are added, because setCurrentIndex checks the index against the
			// list size.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}

		private static String text(JSONObject json, String key) {
			// optString would turn a missing or null key into an empty string; the isNull check
			// keeps it null.
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}

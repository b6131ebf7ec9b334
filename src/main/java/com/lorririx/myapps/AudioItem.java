/*
 * One track of a playlist: where it is (uri), its texts, and its kind (an asset bundled with the
 * app, a remote file, a live stream, or a podcast feed that expands into remote files). It travels
 * in bundles and intents as a Parcelable.
 */
package com.lorririx.myapps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, REMOTE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The word of a track-types array; an empty or unknown word is taken from the file's form. */
		public static TrackType fromWord(String word, String file) {
			if (word != null) {
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(word.trim()))
						return type;
				}
			}
			return (file != null && file.contains("://")) ? REMOTE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType != null ? trackType : TrackType.ASSET;
	}

	/** The one item that matches no row. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return trackType == TrackType.REMOTE;
	}

	public boolean hasShareableUrl() {
		return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
	}

	/** More than the uri: a reloaded item is the same track only when its texts and kind agree too. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(description, other.description) && trackType == other.trackType;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

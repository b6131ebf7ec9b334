/*
 * Callback that closes dialog 3, fills the owner's track-info fields from the item and lookup
 * result, rebuilds and refreshes the adapter, then shows dialog 2.
 */
package com.lorririx.myapps;

final class Audio286075MetadataListener implements TrackInfoCallback {

	final AudioItem item;

	Audio286075MetadataListener(final Audio286075 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null; this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio286075 owner;
}

/*
 * Callback that closes dialog 3, fills the owner's track-info fields from the item and lookup
 * result, rebuilds and refreshes the adapter, then shows dialog 2.
 */
package com.lorririx.myapps;

final class Audio286075$17 implements TrackInfoCallback {

	final AudioItem item;

	Audio286075$17(final Audio286075 this$0, final AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(3);
		Audio286075.hideRefreshAction(this.owner);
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
		Audio286075.setupAdapter(this.owner);
		this.owner.showingTrackInfo = true;
		Audio286075.refreshAdapter(this.owner);
		this.owner.showDialog(2);
	}

	final Audio286075 owner;
}

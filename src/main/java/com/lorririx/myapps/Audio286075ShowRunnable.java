/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the other
 * track-info fields.
 */
package com.lorririx.myapps;

final class Audio286075ShowRunnable implements Runnable {

	final AudioItem item;

	Audio286075ShowRunnable(final Audio286075 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null; this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// The chained assignment sets all four fields to the same empty string.
		this.owner.trackInfoShoutcast = (this.owner.trackInfoArtist = (this.owner.trackInfoAlbum = (this.owner.trackInfoYear = "")));
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio286075 owner;
}

package com.lorririx.myapps;

/**
 * After removing dialog 3, shows track info for an item from its title and description only,
 * blanking every other field, then shows dialog 2.
 */
final class Audio286071ShowRunnable implements Runnable {
	final Audio286071 outer;

	final AudioItem item; 
	
	Audio286071ShowRunnable(Audio286071 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.currentInfoTask = null; outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

package com.lorririx.myapps;

/**
 * When metadata for one item arrives, fills the outer screen's track-info fields after removing
 * dialog 3. Title and description always come from the item; artist, album and year are blanked
 * when the result is null. It then refreshes and shows dialog 2.
 */
final class Audio286071MetadataListener implements TrackInfoCallback {
	final Audio286071 outer;

	final AudioItem item; 
	
	Audio286071MetadataListener(Audio286071 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		outer.removeDialog(3);
		outer.currentInfoTask = null; outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
	}
}

/*
 * Fills the owner's track-info fields from the looked-up metadata plus the item's own title and
 * description. It then closes dialog 3 and the progress dialog, ends the lookup and shows dialog
 * 2.
 */
package com.lorririx.myapps;

/**
 * Shows the track info once the metadata of the audio item has been looked up.
 */
final class Audio286073MetadataListener implements TrackInfoCallback {
    final Audio286073 owner;
    final AudioItem item;

    Audio286073MetadataListener(Audio286073 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values left
        // by an earlier track are overwritten.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

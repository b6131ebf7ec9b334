/*
 * Fills the owner's track-info fields from the metadata for one item, then shows dialog 2 after
 * removing dialog 3. When no metadata arrives, artist, album and year are left empty.
 */
package com.lorririx.myapps;

final class Audio286077MetadataListener implements TrackInfoCallback {
    Audio286077MetadataListener(final Audio286077 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);

        // Clearing first keeps values from a previous track from surviving.
        owner.trackInfoTask = null; owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        // The flag is set only after the views are refreshed from the new fields.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

    final Audio286077 owner;

    final AudioItem item;
}

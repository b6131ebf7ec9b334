/*
 * Shows the track-info dialog for an item with only its title and description, with every metadata
 * field set to empty, after removing dialog 3.
 */
package com.lorririx.myapps;

final class Audio286077ShowRunnable implements Runnable {
    Audio286077ShowRunnable(final Audio286077 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views read these fields, so they are refreshed only after all of them are set.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio286077 owner;

    final AudioItem item;
}

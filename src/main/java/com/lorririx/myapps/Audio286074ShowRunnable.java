/*
 * Shows the track info for an item without any looked-up metadata. It closes dialog 3 and the
 * progress dialog, ends the lookup, fills only title and description, and opens dialog 2.
 */
package com.lorririx.myapps;

/**
 * Simple Runnable class to show the track info.
 */
final class Audio286074ShowRunnable implements Runnable {
    final Audio286074 owner;
    final AudioItem item;

    Audio286074ShowRunnable(Audio286074 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // Blank strings overwrite whatever an earlier lookup left in the owner's fields.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

/*
 * Passes a successful lookup straight to the owner's showTrackInfo for this item. A failure only
 * records the URI in the owner's lastBadStreamUri.
 */
package com.lorririx.myapps;

/**
 * Receives the result of, or an error from, a track info lookup from an HTML page.
 */
final class Audio286074LookupListener implements HtmlFetchTask.ItemListener {
    final Audio286074 owner;
    final AudioItem item;

    Audio286074LookupListener(Audio286074 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void onLookupResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String uri, int status) {
        // Only codes -3 and -1 store the URI. Any other code is ignored and leaves lastBadStreamUri
        // as it was.
        switch (status) {
            case HtmlFetchTask.STATUS_BAD_PAGE: // Intended fall-through
            case HtmlFetchTask.STATUS_NOT_STATUS_PAGE:
                owner.lastBadStreamUri = uri;
                break;
            default:
        }
    }

}

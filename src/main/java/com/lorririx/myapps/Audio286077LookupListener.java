/*
 * Passes a track-info lookup result for one item to the owning screen. For status -3 or -1 it also
 * stores the lookup's stream URI in the owner's lastBadStreamUri.
 */
package com.lorririx.myapps;

final class Audio286077LookupListener implements HtmlFetchTask.ItemListener {
    Audio286077LookupListener(final Audio286077 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLookupResult(final StreamInfo info) {
        // The item captured at construction is paired with the result.
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onLookupError(final String uri, final int status) {
        // Keep the lookup details for the error statuses
        switch (status) {
            case HtmlFetchTask.STATUS_BAD_PAGE:
            case HtmlFetchTask.STATUS_NOT_STATUS_PAGE:
                owner.lastBadStreamUri = uri;
                break;
        }
    }

    final Audio286077 owner;

    final AudioItem item;
}

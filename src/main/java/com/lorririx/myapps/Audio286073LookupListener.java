/*
 * Passes a successful lookup straight to the owner's showTrackInfo for this item. A failure only
 * records the message in the owner's lastBadHtml.
 */
package com.lorririx.myapps;

/**
 * Receives the result of, or an error from, a track info lookup from an HTML page.
 */
final class Audio286073LookupListener implements HtmlFetchTask.ItemListener {
    final Audio286073 owner;
    final AudioItem item;

    Audio286073LookupListener(Audio286073 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void onLookupResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String message, int exceptionType) {
        // Only codes -3 and -1 store the message. Any other code is ignored and leaves lastBadHtml
        // as it was.
        switch (exceptionType) {
            case -3: // Intended fall-through
            case -1:
                owner.lastBadHtml = message;
                break;
            default:
        }
    }

}

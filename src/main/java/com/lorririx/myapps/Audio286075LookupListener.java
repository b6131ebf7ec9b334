/*
 * Forwards a track-info lookup result for one AudioItem to the owning Audio286075, or keeps the
 * stream URI for some codes.
 */
package com.lorririx.myapps;

final class Audio286075LookupListener implements HtmlFetchTask.ItemListener {

	final AudioItem item;

	Audio286075LookupListener(final Audio286075 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLookupResult(final StreamInfo info) {
		Audio286075.showTrackInfo(this.owner, this.item, info);
	}

	@Override
	public final void onLookupError(final String uri, final int errorCode) {
		switch (errorCode) {
		// Codes -3 and -1 fall through to the same store; any other code is ignored.
		case HtmlFetchTask.STATUS_BAD_PAGE:
		case HtmlFetchTask.STATUS_NOT_STATUS_PAGE:
			this.owner.lastBadStreamUri = uri;
		default:
			break;
		}
	}

	final Audio286075 owner;
}

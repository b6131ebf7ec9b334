/*
 * Listens to one item's fetch. Stream info is passed to the outer screen's showShoutcastInfo with
 * the item, and the stream URI is kept only for statuses -3 and -1.
 */
package com.lorririx.myapps;

final class Audio286071LookupListener implements HtmlFetchTask.ItemListener {
	final Audio286071 outer;
	
	final AudioItem item; 
	
	Audio286071LookupListener(Audio286071 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLookupResult(StreamInfo result) {
		outer.showShoutcastInfo(item, result);
	}

	@Override
	public final void onLookupError(String uri, int status) {
		switch (status) {
			case HtmlFetchTask.STATUS_BAD_PAGE:
			case HtmlFetchTask.STATUS_NOT_STATUS_PAGE:
				// Remember the stream URI for these statuses
				outer.lastBadStreamUri = uri;
				break;
			default:
				break;
		}
		
	}

}

/*
 * Listens to one item's fetch. Stream info is passed to the outer screen's showTrackInfo with the
 * item, and the fetched HTML is kept only for statuses -3 and -1.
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
	public final void onLookupError(String result, int status) {
		switch (status) {
			case -3:
			case -1:
				// Remember the HTML for these statuses
				outer.lastBadHtml = result;
				break;
			default:
				break;
		}
		
	}

}

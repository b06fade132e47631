package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Hands fetched track info for the item given at construction to the radio.
 */
final class Radio85200ResultListener implements 	MetadataFetchTask.ResultListener {

	final private AudioItem item;
	final private Radio85200 radio;
	
	Radio85200ResultListener(Radio85200 parent, AudioItem item) {
		this.radio = parent;
		this.item = item;
	}

    /**
     * A trackinfo object has been obtained.
     */
	@Override
	public void onTrackInfoFetched(StreamStatus mStreamStatus) {
		radio.showTrackInfo(item, mStreamStatus);
	}

    /**
     * Fetching failed; the html is kept for error reasons -3 and -1.
     */
	@Override
	public void onFetchFailed(String html, int errorReason) {
		// Other error reasons leave lastBadHtml unchanged.
		switch (errorReason) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
	
}

package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Hands the stream metadata fetched for one item to Radio73405, and keeps the HTML of a failed
 * request.
 */
final class Radio73405TrackMetadataListener implements MetadataFetchTask.ResultListener {
	
	final Radio73405 radio;
	final AudioItem item;	

	Radio73405TrackMetadataListener(Radio73405 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onResult(StreamStatus metadata) {
		radio.showTrackInfo(item, metadata);
	}

	// keep the HTML of a failed request so it can be checked later
	@Override public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the HTML, with -3 falling through to -1. Any other code
		// leaves lastBadHtml unchanged.
		switch (errorCode) {
			case StreamMetadataTask.ERROR_NOT_STATUS_PAGE :
			case StreamMetadataTask.ERROR_NO_ANSWER :					
				radio.lastBadHtml = html;
		}
	}
}

/*
 * Sends a fetched StreamStatus and the stored item to radio.showTrackInfo, or records failure
 * HTML.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73409MetadataListener implements MetadataFetchTask.ResultListener {
	final Radio73409 radio;
	final AudioItem item;

	Radio73409MetadataListener(Radio73409 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override public final void onResult(StreamStatus info) {
		radio.showTrackInfo(item, info);
	}

	@Override public final void onError(String html, int errorCode) {
		// Codes with no matching case leave the switch with no effect.
		switch (errorCode) {
		case StreamMetadataTask.ERROR_NOT_STATUS_PAGE :
		case StreamMetadataTask.ERROR_NO_ANSWER :
			radio.lastBadHtml = html;
			break;
		}
	}
}

/*
 * Relays a StreamStatus for one AudioItem to Radio85199.showTrackInfo and records a failed
 * request's URL.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85199MetadataListener implements MetadataFetchTask.ResultListener {
	final Radio85199 radio;
	final AudioItem item;

	Radio85199MetadataListener(Radio85199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, final int errorCode) {
		// The switch has no default: ERROR_HTTP_STATUS (-2) or any other code leaves lastBadUrl
		// unchanged.
		switch (errorCode) {
		case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
		case StreamMetadataTask.ERROR_NO_ANSWER:
			radio.lastBadUrl = url;
			break;
		}
	}
}

/*
 * Hands a successful lookup, together with its item, to showTrackInfo. Of the errors, only
 * not-status-page and no-answer store the returned HTML in lastBadHtml; other error types change
 * nothing.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

// Receives the metadata lookup result for one audio item
final class Radio85203TrackMetadataListener implements MetadataFetchTask.ResultListener {
	final Radio85203 radio;
	final AudioItem item;

	Radio85203TrackMetadataListener(Radio85203 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorType) {
		switch (errorType) {
		case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
		case StreamMetadataTask.ERROR_NO_ANSWER:
			radio.lastBadHtml = html;
			break;
		}
	}
}

/*
 * Sends a fetched StreamStatus and its AudioItem to Radio73396.showTrackInfo. On an error, html is
 * kept in lastBad7Html only for the two StreamMetadataTask codes tested; any other code changes
 * nothing.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73396MetadataListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Radio73396 radio;
	Radio73396MetadataListener(Radio73396 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamStatus trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
			radio.lastBad7Html = html;
		}
	}
}

/*
 * Passes a fetched StreamStatus and the stored item to radio.showTrackDetails, or records the
 * failure HTML.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73406MetadataListener implements MetadataFetchTask.ResultListener {
	final Radio73406 radio;
	final AudioItem item;
    Radio73406MetadataListener(Radio73406 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onResult(StreamStatus streamStatus) {
		radio.showTrackDetails(this.item, streamStatus);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
			radio.lastBadHtml = html;
		}
	}

}

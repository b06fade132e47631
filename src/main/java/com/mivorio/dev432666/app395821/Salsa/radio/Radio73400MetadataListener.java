/*
 * Receives the outcome of a metadata fetch for one AudioItem. On success, the StreamStatus and the
 * stored item go to radio.showTrackInfo. On failure, the url is stored in radio.lastBadHtml for
 * two error codes and nothing else happens.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73400MetadataListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Radio73400 radio;
    
    Radio73400MetadataListener(Radio73400 radio, AudioItem audioItem) {
        super();
        this.radio = radio;
        this.item = audioItem;
    }

	@Override
	public final void onResult(StreamStatus trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int failureMode) {
		// Only failure modes -3 and -1 record the URL in lastBadHtml; any other mode is ignored.
		if(failureMode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE) {
			radio.lastBadHtml = url;
		} else if(failureMode == StreamMetadataTask.ERROR_NO_ANSWER) {
			radio.lastBadHtml = url;
		}
	}

}

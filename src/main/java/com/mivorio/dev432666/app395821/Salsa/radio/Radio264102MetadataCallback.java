/*
 * Receives the outcome of a metadata fetch for one audio item. A result goes to the radio's
 * showTrackInfo together with that item, and for two error codes the raw HTML response is stored
 * in the radio's lastHtml.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio264102MetadataCallback
implements MetadataFetchTask.ResultListener {
    final Radio264102 radio;
    final AudioItem audioItem;

	Radio264102MetadataCallback(Radio264102 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        this.radio.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only statuses -3 and -1 keep the response
        switch (errorCode) {
            default: {
                return;
            }
            // These two cases have no body, so they leave the switch and reach the assignment
            // below; every other code returns before it.
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE: 
            case StreamMetadataTask.ERROR_NO_ANSWER: 
        }
        this.radio.lastHtml = html;
    }
}

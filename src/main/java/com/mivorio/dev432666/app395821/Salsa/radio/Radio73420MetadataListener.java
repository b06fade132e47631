/*
 * Passes a StreamStatus for one AudioItem to Radio73420.showTrackInfoDialog, or keeps a failed
 * response's text in lastBadHtml.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Callback for StreamStatus
 */
final class Radio73420MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio73420 radio;
    final AudioItem item;

    Radio73420MetadataListener(Radio73420 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        radio.showTrackInfoDialog(item, streamStatus);
    }

    @Override
    public final void onError(String html, int errorCode) {

        // Keep the response of a failed request.
        if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
            // ERROR_HTTP_STATUS (-2) and other codes skip this, so lastBadHtml keeps the text of
            // the last -1 or -3 failure.
            radio.lastBadHtml = html;
        }
    }
}

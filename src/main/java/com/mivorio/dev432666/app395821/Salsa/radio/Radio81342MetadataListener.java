/*
 * Relays a StreamStatus for one AudioItem to Radio81342.showTrackInfo and keeps a failed
 * response's text for two error codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81342MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio81342 radio;
    final AudioItem item;

    Radio81342MetadataListener(Radio81342 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(final String badHtml, int errorCode) {
        // Any code other than -3 or -1, such as ERROR_HTTP_STATUS (-2), returns here and leaves
        // lastBadHtml as it was.
        if(errorCode != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && errorCode != StreamMetadataTask.ERROR_NO_ANSWER) {
            return;
        }
        radio.lastBadHtml = badHtml;
    }
}

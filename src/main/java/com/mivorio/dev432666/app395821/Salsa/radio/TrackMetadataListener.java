/*
 * Listener that passes fetched stream metadata, together with its item, to radio.showTrackInfo. On
 * an error, it keeps the returned HTML in radio.lastBadHtml only for the not-a-status-page and
 * no-answer codes; any other code is ignored.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    
    final Radio264101 radio;
    final AudioItem item;

    TrackMetadataListener(Radio264101 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackMetadata) {
        radio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            case StreamMetadataTask.ERROR_NO_ANSWER:
                radio.lastBadHtml = html;
                break;
        }
    }
}

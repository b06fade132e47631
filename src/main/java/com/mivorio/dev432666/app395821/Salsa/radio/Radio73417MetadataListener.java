/*
 * Relays a StreamStatus lookup for one AudioItem to Radio73417.showTrackInfo, and on some failures
 * stores the failed response text.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Passes a track info result to the activity's showTrackInfo.
 */
final class Radio73417MetadataListener implements MetadataFetchTask.ResultListener {

    Radio73417MetadataListener(
            Radio73417 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only ERROR_NO_ANSWER (-1) and ERROR_NOT_STATUS_PAGE (-3) store html in lastBadHtml;
        // ERROR_HTTP_STATUS (-2) and any other code return through default, leaving it unchanged.
        switch (errorCode) {
            default:
                return;
            case StreamMetadataTask.ERROR_NO_ANSWER:
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
                radio.lastBadHtml = html;
                break;
        }
    }

    private final Radio73417 radio;
    private final AudioItem item;
}

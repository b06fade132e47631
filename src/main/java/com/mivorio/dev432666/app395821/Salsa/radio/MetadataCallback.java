/*
 * Passes the result of a metadata fetch to the Radio73415 activity: a successful StreamStatus goes
 * to showTrackInfo for the captured item, and two specific error codes store the returned HTML.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class MetadataCallback implements MetadataFetchTask.ResultListener {
    final Radio73415 radio;
    final AudioItem item;

    MetadataCallback(Radio73415 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only these two codes keep the HTML; any other error code is dropped and leaves
        // lastBadHtml unchanged.
        if ((code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE) || (code == StreamMetadataTask.ERROR_NO_ANSWER))
            this.radio.lastBadHtml = html;
    }
}

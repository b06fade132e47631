/*
 * Passes a metadata result with the AudioItem captured at construction to
 * Radio200219.showTrackInfo, and on failure stores the returned text only for two codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200219MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio200219 radio;
    final AudioItem item;

    Radio200219MetadataListener(Radio200219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the error text. All other codes are ignored.
        if (code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || code == StreamMetadataTask.ERROR_NO_ANSWER) {
            // Overwrites earlier text, so only the latest matching failure remains.
            this.radio.lastBadHtml = html;
        }
    }
}

/*
 * Passes metadata fetch results for one AudioItem on to Radio73395.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Metadata callback for an item; on error codes -3 and -1 the source URL is remembered.
 */
final class Radio73395MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio73395 radio;
    final AudioItem item;

    Radio73395MetadataListener(Radio73395 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String sourceUrl, int errorCode) {
        // Only these two codes store the source URL in lastBad7Html; other codes are ignored, and
        // no dialog opens on any error.
        if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
            radio.lastBad7Html = sourceUrl;
        }
    }
}

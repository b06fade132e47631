/*
 * Result listener for one item's metadata fetch on Radio85201. onResult forwards the StreamStatus
 * with the stored item to showTrackInfo. onError writes the text to lastBadHtml only for the two
 * handled codes and otherwise returns early.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85201MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio85201 radio;
    final AudioItem item;

    Radio85201MetadataListener(Radio85201 radio,AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamStatus info2) {
        this.radio.showTrackInfo(this.item, info2);
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 record the text. Any other code is ignored.
        if (StreamMetadataTask.ERROR_NOT_STATUS_PAGE != errorCode && StreamMetadataTask.ERROR_NO_ANSWER != errorCode) {
            return;
        }
        this.radio.lastBadHtml = html;
    }
}

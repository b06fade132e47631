/*
 * Bridges stream-metadata callbacks for one captured item to Radio73407: results go to
 * showTrackInfo with that item, and failures may keep the HTML in lastBadHtml.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73407MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio73407 radio;
    final AudioItem item;

    Radio73407MetadataListener(Radio73407 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only status codes -3 and -1 update lastBadHtml. All other codes are ignored.
        if (errorCode != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && errorCode != StreamMetadataTask.ERROR_NO_ANSWER) {
            return;
        }
        // Overwrites any earlier value, so only the latest qualifying failure is kept.
        radio.lastBadHtml = html;
    }
}

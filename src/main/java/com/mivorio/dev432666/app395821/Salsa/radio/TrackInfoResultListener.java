/*
 * Routes a metadata fetch result for one AudioItem to the activity's showTrackInfo.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Radio73414 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio73414 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamStatus streamStatus) {
        this.radio.showTrackInfo(this.item, streamStatus);
    }

    @Override
    public final void onError(final String lastBadHtml,
                              final int n) {
        // Only the not-status-page and no-answer codes store the HTML in lastBadHtml; other codes
        // leave its previous value.
        if (n != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && n != StreamMetadataTask.ERROR_NO_ANSWER) {
            return;
        }
        this.radio.lastBadHtml = lastBadHtml;
    }
}

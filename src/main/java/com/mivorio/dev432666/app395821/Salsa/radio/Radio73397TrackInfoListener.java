/*
 * Passes metadata fetch results for one AudioItem to the owner's showTrackInfo, and on error keeps
 * the returned HTML in the owner's lastBadHtml for two error codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73397TrackInfoListener implements MetadataFetchTask.ResultListener {
    final Radio73397 owner;
    final AudioItem item;

    Radio73397TrackInfoListener(Radio73397 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the returned HTML.
        switch (errorCode) {
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            case StreamMetadataTask.ERROR_NO_ANSWER:
                // Any other error code leaves lastBadHtml at its previous value.
                owner.lastBadHtml = html;
                break;
        }
    }
}

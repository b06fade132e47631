/*
 * Passes the result of a metadata fetch for one item to the owner as track info. Of the errors,
 * only the not-status-page and no-answer codes keep the returned HTML in owner.lastBadHtml; any
 * other code is ignored.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class MetadataResultCallback implements MetadataFetchTask.ResultListener {
    final Radio73408 owner;
    final AudioItem item;

    MetadataResultCallback(Radio73408 ownerInstance, AudioItem playlistItem) {
        owner = ownerInstance;
        item = playlistItem;
    }

    @Override
    public final void onResult(StreamStatus metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            case StreamMetadataTask.ERROR_NO_ANSWER:
                owner.lastBadHtml = html;
                break;
        }
    }
}

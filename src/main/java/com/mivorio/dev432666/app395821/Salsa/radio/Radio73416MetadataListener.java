/*
 * Passes one item's metadata fetch outcome back to the activity: a StreamStatus goes to
 * showTrackInfo together with the item, and some failures keep the returned html.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73416MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio73416 owner;
    final AudioItem item;

    Radio73416MetadataListener(Radio73416 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Error codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        switch (errorCode) {
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            case StreamMetadataTask.ERROR_NO_ANSWER:
                // Repeated errors overwrite lastBadHtml, so only the most recent html is kept.
                owner.lastBadHtml = html;
                break;
        }
    }
}

/*
 * Receives a metadata fetch result for one AudioItem: a StreamStatus is passed with that item to
 * showTrackInfo, and errors only record the returned text.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73391MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio73391 radio;
    final AudioItem item;

    Radio73391MetadataListener(Radio73391 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the html on the activity; other errors are ignored.
        if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
            // Replaces any earlier stored text. A null or empty html is stored as given.
            radio.lastBadHtml = html;
        }
    }
}

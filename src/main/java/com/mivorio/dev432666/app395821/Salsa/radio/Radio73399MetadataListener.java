/*
 * Listener for a metadata fetch tied to one AudioItem: onResult passes the StreamStatus with that
 * item to showTrackInfo, and onError saves the html only for two error codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399MetadataListener
implements MetadataFetchTask.ResultListener {
    final Radio73399 radio;
    final AudioItem item;

    Radio73399MetadataListener(Radio73399 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the message, and every other error code is ignored.
        if (code != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && code != StreamMetadataTask.ERROR_NO_ANSWER) return;
        // Replaces any previously stored text.
        this.radio.lastBadHtml = html;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        this.radio.showTrackInfo(this.item, streamStatus);
    }
}

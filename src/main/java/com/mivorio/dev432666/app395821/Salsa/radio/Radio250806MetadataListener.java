/*
 * Relays a StreamStatus fetched for one AudioItem to Radio250806.showTrackInfo. On failure it
 * keeps the given string in lastBadHtml, but only for the two StreamMetadataTask codes tested.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/** Called with metadata fetched for an AudioItem. */
final class Radio250806MetadataListener implements MetadataFetchTask.ResultListener {
    final Radio250806 radio;
    final AudioItem item;

    Radio250806MetadataListener(final Radio250806 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamStatus info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String originalUrlOrEmpty, final int errorCode) {
        // Any other error code is dropped, and lastBadHtml keeps its previous value.
        if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
            radio.lastBadHtml = originalUrlOrEmpty;
        }
    }
}

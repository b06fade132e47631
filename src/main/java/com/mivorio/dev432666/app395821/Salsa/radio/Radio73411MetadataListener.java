/*
 * Routes a metadata fetch outcome for one AudioItem. A StreamStatus goes to radio.showTrackInfo
 * with the item, and two error codes store the string argument.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73411MetadataListener implements MetadataFetchTask.ResultListener {
        final Radio73411 radio;
        final AudioItem item;
        Radio73411MetadataListener(Radio73411 radio, AudioItem audioItem) {
            super();
            this.radio = radio;
            this.item = audioItem;
        }

        @Override public final void onResult(StreamStatus trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        @Override public final void onError(
                String streamTitle,
                int errorCode) {

            // The first argument, named streamTitle here, is what is stored in lastBadHtml; other
            // codes leave it unchanged.
            if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
                radio.lastBadHtml = streamTitle;
            }
        }
    }

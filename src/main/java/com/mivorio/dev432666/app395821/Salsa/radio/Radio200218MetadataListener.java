/*
 * Passes a metadata fetch result for one audio item to Radio200218 for display, and on error keeps
 * the returned HTML for two specific error codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200218MetadataListener implements MetadataFetchTask.ResultListener {

        final Radio200218 radio;
        final AudioItem item;

        Radio200218MetadataListener(Radio200218 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamStatus info) {
          radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Other error codes leave lastBadHtml unchanged, so it holds the HTML from the latest
            // failure of these two kinds.
            if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
                radio.lastBadHtml = html;
            }
        }

    }

/*
 * Hands each fetched StreamStatus, together with the AudioItem given at construction, to
 * Radio73398.showTrackInfo. onError writes html to lastBadHtml for two StreamMetadataTask codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73398MetadataListener implements MetadataFetchTask.ResultListener {

    Radio73398 radio;

    AudioItem item;

    Radio73398MetadataListener(Radio73398 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void onResult(StreamStatus trackInfo) {
      radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public void onError(String html, int errorCode) {
      // Only these two status codes keep the message
      switch (errorCode) {
          case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
          case StreamMetadataTask.ERROR_NO_ANSWER:
            radio.lastBadHtml = html;
          // The matching cases fall through to here, which only returns, so the assignment above
          // is kept.
          default:
              return;
      }
    }
  }

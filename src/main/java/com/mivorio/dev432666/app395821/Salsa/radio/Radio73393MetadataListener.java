/*
 * Implements TrackInfo2Request.ResultListener for Radio73393. onSourceReady hands the StreamStatus
 * and AudioItem to access$3100, and onError stores str in lastBadHtml only when i is -3 or -1.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73393MetadataListener implements TrackInfo2Request.ResultListener {
    final Radio73393 radio;
    final AudioItem audioItem;

    Radio73393MetadataListener(Radio73393 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onSourceReady(StreamStatus streamStatus) {
        Radio73393.access$3100(radio, audioItem, streamStatus);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = str;
        }
    }
}

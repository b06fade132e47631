/*
 * Forwards a successful StreamStatus to Radio264100.showTrackInfo together with the AudioItem it
 * was created for. On an error it can only store the html string in lastBadHtml.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

// Receives the metadata fetched for an audio item
final class Radio264100MetadataListener implements MetadataFetchTask.ResultListener
{
    final Radio264100 radio;
    final AudioItem item;

    Radio264100MetadataListener(Radio264100 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Any other error code leaves lastBadHtml untouched.
        if(errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER)
            radio.lastBadHtml = html;
    }
}

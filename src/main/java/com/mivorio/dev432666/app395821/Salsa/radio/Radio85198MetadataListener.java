/*
 * Listener bound to one Radio85198 and one AudioItem for a metadata fetch. A result is handed to
 * radio.showTrackInfo together with the item, and an error can only change radio.lastBadHtml, and
 * only for the two listed codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85198MetadataListener
        implements MetadataFetchTask.ResultListener
{
    final Radio85198 radio;
    final AudioItem item;

    Radio85198MetadataListener(Radio85198 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. All other errors are
        // ignored.
        if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER)
        {
            radio.lastBadHtml = html;
        }
    }
}

/*
 * Forwards a fetched StreamStatus with its AudioItem to Radio73394.showTrackInfo. onError returns
 * early for any code other than the two StreamMetadataTask constants tested, so only those
 * overwrite lastBadHtml with html.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73394MetadataListener
    implements MetadataFetchTask.ResultListener
{

    final Radio73394 radio;
    final AudioItem item;

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep their message
        if(errorCode != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && errorCode != StreamMetadataTask.ERROR_NO_ANSWER)
            return;
        radio.lastBadHtml = html;
    }

    Radio73394MetadataListener(Radio73394 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }
}

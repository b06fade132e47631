/*
 * Hands a finished metadata fetch, with the AudioItem captured at construction, to
 * Radio200217.showTrackInfo; on failure only two codes record the returned text.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200217MetadataListener
    implements MetadataFetchTask.ResultListener
{

    final Radio200217 radio;
    final AudioItem item;

    Radio200217MetadataListener(Radio200217 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; every other error code is
        // ignored.
        if (code != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && code != StreamMetadataTask.ERROR_NO_ANSWER)
        {
            return;
        }
        // Replaces any text stored by an earlier failure, so only the latest one remains.
        radio.lastBadHtml = html;
    }
}

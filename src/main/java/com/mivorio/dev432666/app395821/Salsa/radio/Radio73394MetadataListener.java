package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73394MetadataListener
    implements MetadataFetchTask.ResultListener
{

    final Radio73394 radio;
    final AudioItem item;

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        // Passes the stream result on together with the item it was requested for.
        radio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message
        if(i != StreamMetadataTask.ERROR_NOT_STATUS_PAGE && i != StreamMetadataTask.ERROR_NO_ANSWER)
            return;
        radio.lastBadHtml = s;
    }

    Radio73394MetadataListener(Radio73394 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}

/*
 * Receives one metadata fetch for a captured AudioItem: a result goes with that item to
 * Radio200216.showTrackInfo, and two failure codes keep the returned text on the activity.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200216MetadataListener implements MetadataFetchTask.ResultListener {

	final AudioItem item;
    final Radio200216 radio;


    Radio200216MetadataListener(Radio200216 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only failure codes -3 and -1 keep the returned text; other codes leave lastBadHtml
        // unchanged.
        if(errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER)
        {
            // Overwrites any earlier text, so only the latest such failure is kept.
            radio.lastBadHtml = html;
        }
    }
}

/*
 * Listener for one item's stream metadata lookup. A successful StreamStatus goes straight to
 * radio.showTrackInfo with the stored item; onError can only store error text on the radio.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81343MetadataListener
    implements StreamMetadataTask.ResultCallback
{

    Radio81343MetadataListener(Radio81343 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        radio.showTrackInfo(item, streamStatus);
    }

    /**
     * Only codes -3 and -1 store the text as lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        // The two matching cases break out of the switch to reach the assignment, while default
        // returns first.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        radio.lastBadHtml = s;
    }

    final Radio81343 radio;
    final AudioItem item;
}

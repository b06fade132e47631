/*
 * Runnable bound to one Radio81343 and one AudioItem that shows track info from the item alone.
 * run closes dialog 3, fills all six track info fields on the radio from the item with four left
 * blank, and opens dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81343EmptyTrackInfoRunnable
    implements Runnable
{

    Radio81343EmptyTrackInfoRunnable(Radio81343 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    /**
     * Shows only the item's title and description. Here prepareTrackInfoDialog runs before the
     * fields are set.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The flag is already true when showDialog(2) is called, because it is set just before it.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio81343 radio;
    final AudioItem item;
}

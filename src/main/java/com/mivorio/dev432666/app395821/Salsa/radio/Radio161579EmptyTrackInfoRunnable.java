/*
 * Fills Radio161579's track-info fields from the captured AudioItem alone, with no fetched data,
 * and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio161579EmptyTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Radio161579 radio;

    Radio161579EmptyTrackInfoRunnable(Radio161579 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's title and description; every fetched field is
        // blanked.
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after every field above is assigned, so the views show this item and no
        // leftovers.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

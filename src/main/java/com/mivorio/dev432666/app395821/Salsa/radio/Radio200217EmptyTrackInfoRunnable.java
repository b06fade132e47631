/*
 * Closes dialog 3, calls clearTrackInfo and startTrackInfoDisplay, then fills Radio200217's
 * track-info fields from the captured AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200217EmptyTrackInfoRunnable
    implements Runnable
{

    final Radio200217 radio;
    final AudioItem item;

    Radio200217EmptyTrackInfoRunnable(Radio200217 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.startTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs only after all six fields are set, with the fetched ones blank, so no leftovers
        // show.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

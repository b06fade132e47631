/*
 * Runs when no lookup result is available. After removing dialog 3 it calls finishTrackInfoRequest
 * and prepareTrackInfoDialog, then sets Radio264100's trackInfo fields with artist, album, year
 * and shoutcast blank. Finally it shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

// Shows the track info dialog with only the audio item's own info
final class Radio264100EmptyTrackInfoRunnable implements Runnable
{
    final Radio264100 radio;
    final AudioItem item;

    Radio264100EmptyTrackInfoRunnable(Radio264100 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfoDialog runs only after every field has been assigned.
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Opens Radio73394's track info dialog with only the AudioItem's title. Artist, album, year and
 * description are blanked, and trackIsStream is taken from the item's type. stopTrackInfoTimer and
 * onTrackInfoReady run first, followed by updateTrackInfoViews, the flag and dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73394EmptyTrackInfoRunnable
    implements Runnable
{

    final Radio73394 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoTimer();
        radio.onTrackInfoReady();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = "";
        radio.trackIsStream = item.type.isLiveStream();
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio73394EmptyTrackInfoRunnable(Radio73394 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }
}

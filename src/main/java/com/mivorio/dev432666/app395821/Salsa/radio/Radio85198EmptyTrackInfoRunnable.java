/*
 * Opens Radio85198's dialog 2 for an AudioItem with no lookup data: title and description come
 * from the item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85198EmptyTrackInfoRunnable
        implements Runnable
{

    final  Radio85198 radio;
    final AudioItem item;

    Radio85198EmptyTrackInfoRunnable(Radio85198 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissLoading();
        // refreshTrackInfo runs before the fields are set here, but after them in
        // Radio85198TrackInfoCallback.
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

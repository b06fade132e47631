/*
 * Applies a TrackInfo lookup result to Radio85198: removes dialog 3, calls dismissLoading, fills
 * the track-info fields from the AudioItem and TrackInfo, and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85198TrackInfoCallback
        implements TrackInfoCallback
{

    final  Radio85198 radio;
    final AudioItem item;

    Radio85198TrackInfoCallback(Radio85198 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.dismissLoading();
        radio.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year are set empty so the dialog still opens.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        // Called after showingTrackInfo is set.
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}

/*
 * Applies a TrackInfo result to Radio81343 by filling its track-info fields from the AudioItem and
 * the TrackInfo, removing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81343TrackInfoCallback
    implements TrackInfoCallback
{

    Radio81343TrackInfoCallback(Radio81343 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty rather than stale, and the dialog
        // still opens.
        if(trackinfo != null)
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Runs only after showingTrackInfo is set.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio81343 radio;
    final AudioItem item;
}

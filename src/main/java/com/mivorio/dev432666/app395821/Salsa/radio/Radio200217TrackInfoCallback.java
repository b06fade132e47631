/*
 * Handles a finished track info lookup for the Radio200217 activity. It calls clearTrackInfo, then
 * writes the title and description from the AudioItem and artist, album and year from the lookup.
 * It then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200217TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio200217 radio;
    final AudioItem item;

    Radio200217TrackInfoCallback(Radio200217 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // With a null result, the three lookup fields are set to empty strings.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.startTrackInfoDisplay();
        radio.showDialog(2);
    }
}

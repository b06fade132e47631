/*
 * Takes the outcome of a track info lookup for one AudioItem and copies it into the Radio161579
 * activity's trackInfo fields, then replaces dialog 3 with dialog 2. Title and description always
 * come from the item, while artist, album and year come from the lookup.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio161579TrackInfoCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Radio161579 radio;

    Radio161579TrackInfoCallback(Radio161579 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // With a null result these three fields become empty strings, so no earlier track's values
        // remain.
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
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}

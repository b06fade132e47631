/*
 * Writes a lookup result for one AudioItem into Radio73394's track fields and opens dialog 2 after
 * removing dialog 3. Title comes from the item, and artist, album and year come from the result,
 * or are empty strings when it is null. Description is always emptied, and trackIsStream follows
 * item.type.isLiveStream().
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73394TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio73394 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.stopTrackInfoTimer();
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoDescription = "";
        radio.trackIsStream = item.type.isLiveStream();
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Called only after the fields and the flag have been set.
        radio.onTrackInfoReady();
        radio.showDialog(2);
    }

    Radio73394TrackInfoCallback(Radio73394 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }
}

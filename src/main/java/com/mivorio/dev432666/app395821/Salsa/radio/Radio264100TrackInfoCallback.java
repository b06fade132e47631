/*
 * Merges a lookup result with the AudioItem into Radio264100's trackInfo fields. Title and
 * description come from the item, and artist, album and year come from the result, or are empty
 * strings when it is null. All fields are written before updateTrackInfoDialog and showDialog(2)
 * run.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

// Shows the track info dialog once the track info has arrived
final class Radio264100TrackInfoCallback implements TrackInfoCallback
{
    final Radio264100 radio;
    final AudioItem item;

    Radio264100TrackInfoCallback(Radio264100 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog follows the field update, whereas the no-result Runnable
        // calls it before assigning any field.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}

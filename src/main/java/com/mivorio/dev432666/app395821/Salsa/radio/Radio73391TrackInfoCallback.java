/*
 * Turns a track info lookup for one AudioItem into the Radio73391 track info display. It removes
 * dialog 3, calls resetTrackInfo, and stores title and description from the item and artist, album
 * and year from the result. It then refreshes, marks the dialog as showing and opens dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73391TrackInfoCallback implements TrackInfoCallback {
    final Radio73391 radio;
    final AudioItem item;

    Radio73391TrackInfoCallback(Radio73391 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // With a null result, these three fields become blank strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
    }
}

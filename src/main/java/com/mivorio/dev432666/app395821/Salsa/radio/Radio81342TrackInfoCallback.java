/*
 * Applies a TrackInfo lookup result to Radio81342: dialog 3 is removed, title and description come
 * from the AudioItem, artist, album and year from the TrackInfo, and dialog 2 is shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81342TrackInfoCallback implements TrackInfoCallback {
    final Radio81342 radio;
    final AudioItem item;

    Radio81342TrackInfoCallback(Radio81342 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo empties those three fields, so the dialog shows just the item's data.
        if(trackInfo != null) {
            radio.trackInfoArtist    = trackInfo.artist;
            radio.trackInfoAlbum     = trackInfo.album;
            radio.trackInfoYear      = trackInfo.year;
        } else {
            radio.trackInfoArtist    = "";
            radio.trackInfoAlbum     = "";
            radio.trackInfoYear      = "";
        }
        radio.trackInfoShoutcast     = "";
        radio.trackInfoDescription   = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
    }
}

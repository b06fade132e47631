/*
 * Applies a lookup result for one AudioItem to Radio73393. After removing dialog 3 and calling
 * access$5200, it writes title and description from the item and artist, album and year from the
 * result, or blanks if it is null. It then calls access$5000, sets showingTrackInfo, calls
 * access$5400 and opens dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73393TrackInfoCallback implements TrackInfoCallback {
    final Radio73393 radio;
    final AudioItem audioItem;

    Radio73393TrackInfoCallback(Radio73393 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio73393.access$5200(radio);
        radio.trackInfoTitle = this.audioItem.title;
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
        radio.trackInfoDescription = this.audioItem.description;
        Radio73393.access$5000(radio);
        radio.showingTrackInfo = true;
        // Here access$5400 comes after the fields, but in the no-result Runnable it comes before
        // them.
        Radio73393.access$5400(radio);
        radio.showDialog(2);
    }
}

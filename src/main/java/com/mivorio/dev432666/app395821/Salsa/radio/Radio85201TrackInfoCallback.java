/*
 * Applies a TrackInfo result to Radio85201: dialog 3 is removed, the track-info fields are set
 * from the AudioItem and TrackInfo, and dialog 2 is shown after all of them are set.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85201TrackInfoCallback implements TrackInfoCallback {
    final Radio85201 radio;
    final AudioItem item;

    Radio85201TrackInfoCallback(Radio85201 radio,AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, so the dialog shows only the item's
        // title and description.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is true.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}

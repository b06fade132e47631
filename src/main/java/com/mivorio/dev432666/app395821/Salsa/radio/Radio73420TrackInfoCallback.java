/*
 * Applies a TrackInfo result to Radio73420: removes dialog 3, stops the progress bar, fills the
 * track-info fields and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73420TrackInfoCallback implements TrackInfoCallback {
    final Radio73420 radio;
    final AudioItem item;

    Radio73420TrackInfoCallback(Radio73420 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);
        radio.stopProgressBar();
        radio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year; the dialog still opens.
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

        // Display current item
        radio.updateProgressUi();
        radio.showingTrackInfo = true;
        // startTimer runs only after the fields and showingTrackInfo are set, unlike the
        // empty-result runnable, which starts it first.
        radio.startTimer();

        radio.showDialog(2);
    }
}

/*
 * Opens Radio73420's dialog 2 with only the AudioItem's title and description, after removing
 * dialog 3 and stopping the progress bar.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73420EmptyTrackInfoRunnable implements Runnable {
    final Radio73420 radio;
    final AudioItem item;

    Radio73420EmptyTrackInfoRunnable(Radio73420 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.stopProgressBar();

        // startTimer runs before the fields are set here, while Radio73420TrackInfoCallback calls
        // it only after showingTrackInfo is true.
        radio.startTimer();

        // Couldn't find the track info, so just display what
        // we know...

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateProgressUi();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}

/*
 * Copies the AudioItem's title and description and the lookup's artist, album and year into
 * Radio250806's trackInfo fields. It then refreshes them and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Callback from the track info fetcher; shows the track info dialog with the results.
 */
final class Radio250806TrackInfoCallback implements TrackInfoCallback {
    final Radio250806 radio;
    final AudioItem item;

    Radio250806TrackInfoCallback(final Radio250806 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        // Display the results
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();

        // showingTrackInfo is set, and updateTrackInfoState called, only after refreshTrackInfo
        // has run on the new values.
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
    }

}

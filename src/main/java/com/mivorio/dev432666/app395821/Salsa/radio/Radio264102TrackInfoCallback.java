/*
 * Track info callback for one audio item. It closes dialog 3, resets the radio's track info, and
 * fills in the title and description from the item. Artist, album and year come from the returned
 * TrackInfo. It then refreshes the fields, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio264102TrackInfoCallback
implements TrackInfoCallback {
    final Radio264102 radio;
    final AudioItem audioItem;

	Radio264102TrackInfoCallback(Radio264102 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.audioItem.title;
        // A null info is allowed: the three fetched fields become empty strings instead of being
        // left at their reset values.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        // Unlike the runnable version, the state is updated only after every field is filled and
        // showingTrackInfo is true.
        this.radio.updateTrackInfoState();
        this.radio.showDialog(2);
    }
}

/*
 * Applies a track-info lookup result for one AudioItem to the Radio73411 fields. Dialog 3 is
 * removed and the receiver unregistered. trackTitle and trackDescription come from the item, and
 * artist, album and year come from trackInfo. The menu is then set and dialog 2 shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73411TrackInfoCallback implements TrackInfoCallback {
        final Radio73411 radio;
        final AudioItem item;

        Radio73411TrackInfoCallback(Radio73411 radio, AudioItem audioItem) {
            super();
            this.radio = radio;
            this.item = audioItem;
        }

        @Override public final void onTrackInfo(
                TrackInfo trackInfo) {
            // 3: track progress dialog, 2: track info dialog
            radio.removeDialog(3);
            radio.unregisterTrackInfoReceiver();
            radio.trackTitle = item.title;
            // A null trackInfo sets artist, album and year to empty strings.
            if (trackInfo != null) {
                radio.trackArtist = trackInfo.artist;
                radio.trackAlbum = trackInfo.album;
                radio.trackYear = trackInfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            radio.setTrackMenu();
            radio.showingTrackInfo = true;
            // Runs after showingTrackInfo is set, the reverse of its place in the empty-track
            // runnable.
            radio.clearLastStreamTitle();
            radio.showDialog(2);
        }
    }

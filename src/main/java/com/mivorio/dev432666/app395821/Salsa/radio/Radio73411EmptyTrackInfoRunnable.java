/*
 * Shows dialog 2 for an AudioItem with no fetched metadata. After dialog 3 is removed and the
 * receiver unregistered, title and description come from the item and the other track fields are
 * set to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73411EmptyTrackInfoRunnable implements Runnable {
        final Radio73411 radio;
        final AudioItem item;

        Radio73411EmptyTrackInfoRunnable(Radio73411 radio, AudioItem audioItem) {
            super();
            this.radio = radio;
            this.item = audioItem;
        }

        @Override public final void run() {
            // 3: track progress dialog, 2: track info dialog
            radio.removeDialog(3);
            radio.unregisterTrackInfoReceiver();
            // Called before the track fields are assigned here, whereas
            // Radio73411TrackInfoCallback calls it after showingTrackInfo is set.
            radio.clearLastStreamTitle();
            radio.trackTitle = item.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            radio.setTrackMenu();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

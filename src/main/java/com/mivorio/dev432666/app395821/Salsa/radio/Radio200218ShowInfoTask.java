/*
 * Runnable that swaps dialog 3 for dialog 2 showing an item's title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200218ShowInfoTask implements Runnable {
        final Radio200218 radio;
        final AudioItem item;

        Radio200218ShowInfoTask(Radio200218 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Views are refreshed only after every field is set, and showingTrackInfo is set
            // before dialog 2 is shown.
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

    }

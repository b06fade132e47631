/*
 * Receives looked-up track info for an item, removes dialog 3 and shows dialog 2; title and
 * description come from the item, while artist, album and year come from the lookup result.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200218TrackInfoCallback implements TrackInfoCallback {

        final Radio200218 radio;
        final AudioItem item;

        Radio200218TrackInfoCallback(Radio200218 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so the dialog still opens with just the
            // item's title and description.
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
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            // Here the dialog is prepared after the views are updated, immediately before
            // showDialog.
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }

    }

package com.mivorio.dev432666.app395821.Salsa.radio;

/** Shows the track info dialog with only what the AudioItem itself provides. */
final class Radio250806EmptyTrackInfoRunnable implements Runnable {
    final Radio250806 radio;
    final AudioItem item;

    Radio250806EmptyTrackInfoRunnable(final Radio250806 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        // Display what is known from the item
        radio.updateTrackInfoState();
        radio.trackInfoTitle = item.title;
        // Cleared so fields left from an earlier lookup do not appear for this item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();

        radio.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2), as in the callback with fetched info.
        radio.showDialog(2);
    }
}

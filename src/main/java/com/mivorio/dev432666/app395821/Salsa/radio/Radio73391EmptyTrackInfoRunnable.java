/*
 * Fallback that shows track info dialog 2 for one AudioItem without fetched info. It removes
 * dialog 3, resets and updates the state, then fills only the title and description from the item.
 * It then refreshes and shows the dialog.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73391EmptyTrackInfoRunnable implements Runnable {
    final Radio73391 radio;
    final AudioItem item;

    Radio73391EmptyTrackInfoRunnable(Radio73391 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Runs before the fields are assigned here, unlike the TrackInfoCallback path.
        radio.updateTrackInfoState();
        radio.trackInfoTitle = item.title;
        // Blanked so values from an earlier lookup are not shown with this item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

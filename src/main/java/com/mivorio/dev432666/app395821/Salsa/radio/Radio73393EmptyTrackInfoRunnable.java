/*
 * Shows Radio73393's track info dialog with only the AudioItem's title and description, leaving
 * the other fields blank. It calls access$5200 and access$5400 before writing the fields and
 * access$5000 after. It then sets showingTrackInfo and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73393EmptyTrackInfoRunnable implements Runnable {
    final Radio73393 radio;
    final AudioItem audioItem;

    Radio73393EmptyTrackInfoRunnable(Radio73393 radio, AudioItem item) {
        this.radio = radio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio73393.access$5200(radio);
        Radio73393.access$5400(radio);
        radio.trackInfoTitle = this.audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.audioItem.description;
        Radio73393.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

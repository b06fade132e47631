/*
 * Opens Radio73419's dialog 2 for an AudioItem with no lookup data: dialog 3 is removed, title and
 * description come from the item, and the other fields are empty.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73419EmptyTrackInfoRunnable implements Runnable {

   final Radio73419 radio;
   final AudioItem item;

   Radio73419EmptyTrackInfoRunnable(Radio73419 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
	  this.radio.removeDialog(3);
      this.radio.clearTrackInfoRequest();
      // Here prepareTrackInfoDialog runs before the fields are filled; Radio73419TrackInfoCallback
      // calls it only after showingTrackInfo is set.
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoText();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}

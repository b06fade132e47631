/*
 * Fills Radio73419's track-info fields from an AudioItem and a TrackInfo lookup result, then shows
 * dialog 2 after dialog 3 is removed.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73419TrackInfoCallback implements TrackInfoCallback {

   final Radio73419 radio;
   final AudioItem item;

   Radio73419TrackInfoCallback(Radio73419 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
	  this.radio.removeDialog(3);
	  this.radio.clearTrackInfoRequest();
	  this.radio.trackInfoTitle = this.item.title;
      // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings.
      if(info != null) {
        this.radio.trackInfoArtist = info.artist;
        this.radio.trackInfoAlbum = info.album;
        this.radio.trackInfoYear = info.year;
      } else {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }

      // Shoutcast is emptied whatever the lookup returned.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoText();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}

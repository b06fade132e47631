/*
 * Shows Radio73398's track info dialog with nothing but the AudioItem's title and description, and
 * empties artist, album, year and shoutcast. resetTrackInfo and updateTrackInfoState run before
 * the fields and refreshTrackInfo after them. Dialog 2 then replaces dialog 3.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73398EmptyTrackInfoRunnable
    implements Runnable
  {
    Radio73398 radio;

    AudioItem item;

    Radio73398EmptyTrackInfoRunnable(Radio73398 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void run()
    {
      radio.removeDialog(3);
      radio.resetTrackInfo();
      radio.updateTrackInfoState();
      radio.trackInfoTitle = item.title;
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

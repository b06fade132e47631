/*
 * Copies a lookup result for one AudioItem into Radio73398's trackInfo fields, using empty strings
 * for artist, album and year when the result is null. It then refreshes, sets showingTrackInfo,
 * calls updateTrackInfoState and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73398TrackInfoCallback
    implements TrackInfoCallback
  {
    Radio73398 radio;

    AudioItem item;

    Radio73398TrackInfoCallback(Radio73398 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
      radio.removeDialog(3);
      radio.resetTrackInfo();
      radio.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
      }
      else
      {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      // Runs after the fields are written, whereas the no-result Runnable calls it before them.
      radio.updateTrackInfoState();
      radio.showDialog(2);
    }
  }

/*
 * Copies a track-info result into the Radio73404 fields. Title and description come from the item,
 * and artist, album and year come from meta, or are empty when meta is null. Dialog 2 is then
 * shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73404TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio73404 radio;
  final AudioItem item;

  Radio73404TrackInfoCallback(Radio73404 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo meta)
  {
    radio.removeDialog(3);
    Radio73404.access$5200(radio);
    radio.trackInfoTitle = item.title;
    if (meta != null)
    {
      radio.trackInfoArtist = meta.artist;
      radio.trackInfoAlbum = meta.album;
      radio.trackInfoYear = meta.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio73404.access$5000(radio);
    radio.showingTrackInfo = true;
    // Runs after all fields and showingTrackInfo are set, the reverse of its position in the
    // empty-track runnable.
    Radio73404.access$5400(radio);
    radio.showDialog(2);
  }
}

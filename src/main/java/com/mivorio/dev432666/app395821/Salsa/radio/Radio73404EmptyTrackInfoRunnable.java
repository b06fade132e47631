/*
 * Shows dialog 2 for an AudioItem without fetched metadata. Title and description come from the
 * item, and the other four track fields are set to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73404EmptyTrackInfoRunnable
  implements Runnable
{
  final Radio73404 radio;
  final AudioItem item;

  Radio73404EmptyTrackInfoRunnable(Radio73404 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio73404.access$5200(radio);
    // Radio73404.access$5400 runs here before any field is set, but in the callback class it runs
    // after showingTrackInfo is set.
    Radio73404.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio73404.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

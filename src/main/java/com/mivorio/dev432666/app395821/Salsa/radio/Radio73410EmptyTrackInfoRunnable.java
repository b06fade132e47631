/*
 * Shows dialog 2 for an AudioItem with no metadata. Dialog 3 is removed, and track info is reset
 * and its state updated. Only title and description are then taken from the item.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73410EmptyTrackInfoRunnable
  implements Runnable
{
  final Radio73410 outer;
  final AudioItem item;

  Radio73410EmptyTrackInfoRunnable(Radio73410 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.updateTrackInfoState();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

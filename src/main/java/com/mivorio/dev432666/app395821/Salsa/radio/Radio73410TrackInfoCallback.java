package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73410TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio73410 outer;
  final AudioItem item;

  Radio73410TrackInfoCallback(Radio73410 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and description always come from the item. On null track info, artist, album and year
    // are set to empty, so values from an earlier track are not shown.
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
    	outer.trackInfoArtist = paramTrackInfo.artist;
		outer.trackInfoAlbum = paramTrackInfo.album;
		outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    outer.updateTrackInfoState();
    outer.showDialog(2);
  }
}

package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73410$16
  implements TrackInfoCallback
{
  final Radio73410 outer;
  final AudioItem item;

  Radio73410$16(Radio73410 paramRadio73409, AudioItem paramAudioItem)
  {
    outer = paramRadio73409;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and description always come from the item. On null track info, artist, album and genre
    // are set to empty, so values from an earlier track are not shown.
    outer.removeDialog(3);
    Radio73410.access$5200(outer);
    outer.infoTitle = item.title;
    if (paramTrackInfo != null)
    {
    	outer.infoArtist = paramTrackInfo.artist;
		outer.infoAlbum = paramTrackInfo.album;
		outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoNotes = "";
    outer.infoDescription = item.description;
    Radio73410.access$5000(outer);
    outer.showTrackInfo = true;
    Radio73410.access$5400(outer);
    outer.showDialog(2);
  }
}

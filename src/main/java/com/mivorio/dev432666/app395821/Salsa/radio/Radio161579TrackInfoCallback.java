package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio161579TrackInfoCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Radio161579 this$0;

    Radio161579TrackInfoCallback(Radio161579 radio161579, AudioItem audioitem)
    {
        this$0 = radio161579;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so nothing from an earlier track remains;
        // title and description always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}

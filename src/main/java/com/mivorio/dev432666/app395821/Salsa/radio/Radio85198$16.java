package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85198$16
        implements TrackInfoCallback
{

    final  Radio85198 radio;
    final AudioItem item;

    Radio85198$16(Radio85198 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio85198.dismissLoading(radio);
        // The title and description always come from the item. Artist, album and year come from
        // the lookup, or are empty strings when it returns null.
        radio.trackTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio85198.updateTrackViews(radio);
        radio.showingTrackInfo = true;
        Radio85198.refreshTrackInfo(radio);
        radio.showDialog(2);
    }
}

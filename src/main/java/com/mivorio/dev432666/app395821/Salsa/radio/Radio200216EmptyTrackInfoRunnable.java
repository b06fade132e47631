package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200216EmptyTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Radio200216 this$0;

    Radio200216EmptyTrackInfoRunnable(Radio200216 radio200216, AudioItem audioitem)
    {
        this$0 = radio200216;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's title and description; every fetched field is
        // blanked.
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

/*
 * Receives a TrackInfo result for the captured AudioItem. It closes the progress dialog, ends the
 * request, fills Radio73415's track-info fields from both the item and the result, then shows the
 * track-info dialog.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73415TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Radio73415 radio;
    final AudioItem item;

    Radio73415TrackInfoLoadedCallback(Radio73415 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(Radio73415.ID_TASK_PROGRESS);
        this.radio.endTrackInfoRequest();
        Radio73415 activity = this.radio;
        activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while the
        // title and description always come from the item.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on both paths.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.applyTrackInfo();
        this.radio.showingTrackInfo = true;
        // Unlike Radio73415EmptyTrackInfoRunnable, this updates the playback UI after the fields
        // are set and applied.
        this.radio.updatePlaybackUi();
        this.radio.showDialog(Radio73415.ID_DLG_TRACK_INFO);
    }
}

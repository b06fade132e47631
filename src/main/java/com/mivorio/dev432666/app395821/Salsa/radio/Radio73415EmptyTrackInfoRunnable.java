/*
 * Fills the Radio73415 track-info fields for the captured AudioItem from its title and description
 * alone, leaving artist, album, year and shoutcast blank, then applies them and shows the
 * track-info dialog.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73415EmptyTrackInfoRunnable
        implements Runnable
{
    final Radio73415 radio;
    final AudioItem item;

    Radio73415EmptyTrackInfoRunnable(Radio73415 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and the track-info request is ended before any track-info
        // field is touched.
        this.radio.removeDialog(Radio73415.ID_TASK_PROGRESS);
        this.radio.endTrackInfoRequest();
        this.radio.updatePlaybackUi();
        Radio73415 activity = this.radio;
        activity.trackInfoTitle = this.item.title;
        // These are set to empty strings rather than null, matching the null-result case in
        // Radio73415TrackInfoLoadedCallback.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // All fields are set and applied before showingTrackInfo is set and the dialog is
        // requested.
        activity.applyTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio73415.ID_DLG_TRACK_INFO);
    }
}

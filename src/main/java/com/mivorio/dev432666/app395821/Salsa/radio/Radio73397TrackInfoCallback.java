/*
 * Fills the owner's track-info fields when a TrackInfo lookup returns, then swaps dialog 3 for
 * dialog 2. Title and description always come from the AudioItem; artist, album and year come from
 * the result, and shoutcast is always blank.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73397TrackInfoCallback implements TrackInfoCallback {
    final Radio73397 owner;
    final AudioItem item;

    Radio73397TrackInfoCallback(Radio73397 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}

package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Placeholder on the model branch only, so the playlist model and managers compile alone: the
 * playback state enum and the two hooks the playlist managers call. The playback developer's
 * AudioService (branch service) replaces this file at merge.
 */
public class AudioService {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}

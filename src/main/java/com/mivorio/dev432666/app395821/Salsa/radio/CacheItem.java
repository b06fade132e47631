package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * One entry of an audio cache map: the file a track is cached in (its name inside the cache
 * directory), whether that file is ready to play, the track's cache/playback state and its saved
 * progress.
 */
public class CacheItem {

    /** What is happening to a cached track: its download, then its playback. */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The cached file's name inside the cache directory, "" while there is none. */
    public String fileName = "";
    /** True while the cached file is there to be played. */
    public boolean available;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** A new entry that tracks nothing yet. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * What the audio cache service is to the screens; its Listener hears of every state change of a
 * cached track.
 */
public interface CacheLoader {

    /** Told the new state of a track whenever a cache map changes it. */
    interface Listener {
        void setStatus(String filename, CacheItem.CacheState s);
    }
}

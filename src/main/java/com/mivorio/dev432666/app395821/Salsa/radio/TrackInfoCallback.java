package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Receives the tags of a file from AssetInfoTask or UrlMetadataTask, on the main thread. The
 * callback knows its own AudioItem; trackInfo is null when the file's tags could not be read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}

package com.mivorio.dev432666.app395821.Salsa.radio;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (title, artist, album, year, genre), as read by AssetInfoTask and
 * UrlMetadataTask. A tag the file does not carry is null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /** Reads the tags of the file the retriever has been set to. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }
}

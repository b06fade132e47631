package com.mivorio.dev432666.app395821.Salsa.radio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description, address and track type, plus the tags that
 * a metadata lookup may fill in. Parcelable, so the screens can keep it in their instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in a station's {@code RadioNNNNN_track_types} array:
     * <ul>
     * <li>{@code "stream"}: a live stream at a URL (not downloadable, not a ringtone);</li>
     * <li>{@code "asset"}: a file in the app's assets, the file name relative to the playlist's
     * folder (or to the assets root when the folder is empty);</li>
     * <li>{@code "remote"}: a file at a URL, which can be downloaded to the cache;</li>
     * <li>{@code "playlist"}: an M3U playlist at a URL; the playlist manager's expander reads it
     * and adds its entries as tracks, so a list holding one is expandable
     * ({@link Playlist#isExpandable}).</li>
     * </ul>
     */
    public enum TrackType {
        STREAM("stream"),
        ASSET("asset"),
        REMOTE("remote"),
        PLAYLIST("playlist");

        /** The name used in the resource arrays and in saved playlists. */
        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a resource array entry; throws IllegalArgumentException for a name
         * that is none of the four.
         */
        public static TrackType fromValue(String value) {
            for (TrackType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /** The genre a screen shows beside artist and album; null when not known. */
    public String genre;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The one empty item, for "no current item"; it is the same instance on every call, and it
     * is the same as no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a remote file, the only kind the cache can download.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True when the address means something to others (a stream or a remote file), so sharing
     * adds it to the text; an asset's file name does not.
     */
    public boolean hasShareableUrl() {
        return type == TrackType.STREAM || type == TrackType.REMOTE;
    }

    /**
     * The same track: same address, type and title. False for null.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null
                && type == other.type
                && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /**
     * As isSameAs, where two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

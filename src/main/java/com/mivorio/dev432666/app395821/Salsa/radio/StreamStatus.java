package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * A live stream's status as its server's status page gives it (StreamMetadataTask): on air or
 * not, the listener figures, the bitrate and the song now playing. empty() is the one shared
 * "no status" instance, which the screens recognise by reference.
 */
public class StreamStatus {

    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /** 1 while the stream is on air, 0 when it is not. */
    public final int online;
    /** Listeners connected now. */
    public final int currentListeners;
    /** Distinct listener addresses connected now. */
    public final int uniqueListeners;
    /** The most listeners connected at once since the server started. */
    public final int peakListeners;
    /** The most listeners the server takes. */
    public final int maxListeners;
    /** The stream's bitrate in kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StreamStatus(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song now playing; never null, empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared instance that stands for "no stream status". */
    public static StreamStatus empty() {
        return EMPTY;
    }
}

package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track, play order and repeat mode. A screen builds
 * it with a {@link PlaylistExpander} from its resource arrays, or has its playlist manager expand
 * it (reading the M3U playlists it names) and save and load it with a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How the list came about; the screens build theirs from the station's resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked (MANUAL) or the current track ended (AUTOMATIC). */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /** The list's identity: two lists with the same id are the same list (isSameAs). */
    public String id;
    public String name;
    /** Assets folder that asset tracks are relative to; null or empty for the assets root. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String link;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    private final Random random = new Random();

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Playlist keeps no static state, so there is nothing to set up; the screens call this before
     * they compare their list with the service's.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when a station's list must be expanded by its playlist manager rather than built on
     * the spot: when one of its entries is of type "playlist" with a file (an M3U address).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PLAYLIST.value.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the item at index, or null for an index out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the first item that isSameAs item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track: a random other one in SHUFFLE order, else the following one,
     * wrapping to the first. When a track ends (AUTOMATIC), ONE_TRACK stays on it, and with
     * repeat OFF the last track does not wrap. Returns false where the list does not move on.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            do {
                next = random.nextInt(size);
            } while (next == currentIndex);
        } else {
            next = currentIndex + 1;
            if (next >= size) {
                if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before, wrapping from the first to the last. */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        currentIndex = currentIndex > 0 && currentIndex <= size ? currentIndex - 1 : size - 1;
        return true;
    }

    /** The same list: this one, or one with the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same order. */
    public boolean matches(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a station's track arrays ("stream", "asset", "remote" and
     * "playlist" entries; see {@link AudioItem.TrackType}). A "playlist" entry is read over the
     * network and its entries are added in its place, so lists holding one are expanded on the
     * playlist manager's worker thread. Cancelling or a failed read makes build() return null.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String link;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a screen's new list; the context is not kept. */
        public PlaylistExpander(Context context) {
        }

        /** For expanding the list with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the station's four resource arrays. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file, or the entries of a "playlist" file. The arrays run in
         * parallel; an unknown type throws IllegalArgumentException.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING || state == PlaylistLoader.LoaderState.FINISHED) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        addPlaylistEntries(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Reads an M3U playlist: each address line becomes a track, titled by the "#EXTINF:"
         * line before it (else by its address). A length of -1 there means a live stream, any
         * other length (or none) a remote file.
         */
        private void addPlaylistEntries(String url) throws IOException {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        live = length.equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(title != null ? title : line, "", line,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.link = link;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time it was saved
     * ({@link #timestamp}), and loads it back. Setting {@link #state} to CANCELLED stops a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded (or last saved) playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none, and IOException when
         * it can't be read or is no saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state == LoaderState.RUNNING) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (state != LoaderState.RUNNING) {
                    return;
                }
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                timestamp = root.getLong("timestamp");
                loaded = root.getJSONObject("playlist");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                markFailed();
                throw new IOException(e);
            } catch (IOException e) {
                markFailed();
                throw e;
            }
        }

        private void markFailed() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            if (loaded == null) {
                return null;
            }
            try {
                JSONArray array = loaded.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(object, "title"), string(object, "description"),
                            string(object, "uri"), AudioItem.TrackType.fromValue(object.getString("type")));
                    item.artist = string(object, "artist");
                    item.album = string(object, "album");
                    item.year = string(object, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(string(loaded, "id"), string(loaded, "name"), items);
                result.folder = string(loaded, "folder");
                result.description = string(loaded, "description");
                result.author = string(loaded, "author");
                result.imageUrl = string(loaded, "imageUrl");
                result.category = string(loaded, "category");
                result.link = string(loaded, "link");
                String source = string(loaded, "source");
                result.source = source != null ? PlaylistSource.valueOf(source) : null;
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /** Writes the playlist with the time now as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("type", item.type.value)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                JSONObject object = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category)
                        .put("link", playlist.link)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("items", array);
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject().put("timestamp", timestamp).put("playlist", object);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                markFailed();
                throw new IOException(e);
            } catch (IOException e) {
                markFailed();
                throw e;
            }
        }

        /** A string member, or null when it is missing. */
        private static String string(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}

package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache list: a CacheItem for each track URI, saved to and loaded from a file in the
 * app's files directory. Downloads go to the cache directory under a name made from their URI.
 * State changes are told to statusListener. The service's thread and a loader or saver thread may
 * use one map at the same time.
 */
public class AudioCacheMap {

    /** Told the result when a file of an entry is deleted. */
    public interface Listener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A map that stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    CacheLoader.Listener statusListener;
    Listener mapListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** True when the URI's file has been downloaded and is there to be played. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.available;
    }

    /** The URI's entry, or an empty one when the URI is not tracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The full path of a cached file. The key is a tracked URI, whose entry's file is meant, or a
     * file name as CacheItem.fileName holds it. A tracked URI without a file gives "".
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /** The folder downloads are saved in. */
    public String getDirectory() {
        return new File(AppContext.get().getFilesDir(), "audio").getPath();
    }

    /**
     * The path a download of the URI is saved to: the URI's last path segment after the URI's
     * hash, so two URIs with the same last segment get two files.
     */
    public String createFilePath(String uri) {
        String name = String.format("%08x", uri.hashCode());
        String last = Uri.parse(uri).getLastPathSegment();
        if (last != null && last.length() > 0)
            name += "_" + last.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /** Records the file of the URI; only its name is kept, as it lies in the cache directory. */
    public synchronized void setFilePath(String uri, String path) {
        entry(uri).fileName = new File(path).getName();
    }

    public synchronized void setAvailable(String uri, boolean available) {
        entry(uri).available = available;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** Sets the URI's state and tells statusListener when it is new. */
    public void setState(String uri, CacheItem.CacheState s) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            changed = item == null || item.state != s;
            entry(uri).state = s;
        }
        CacheLoader.Listener listener = statusListener;
        if (changed && listener != null)
            listener.setStatus(uri, s);
    }

    /**
     * Takes the other map's entries for the URIs this map does not track, and those that have a
     * file ready where this map's entry has none.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || (!mine.available && e.getValue().available))
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Adds the entries saved in the file to this map. A missing file throws
     * FileNotFoundException. A cancelled load stops early and returns.
     */
    public void load(Context context, String filename, CancelHandle task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.available = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Writes all entries to the file. A cancelled save returns without writing it. */
    public void save(Context context, String filename, CancelHandle task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (task.isCancelled())
                    return;
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.available);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}

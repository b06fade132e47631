/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. It records
 * progress as a status kept both in a field and in SharedPreferences, and reports results through
 * local broadcasts. onStartCommand sees each intent on the main thread first, so a CANCEL takes
 * effect at once by setting a flag and cancelling the active loader or expander. onHandleIntent
 * then dispatches LOAD, EXPAND and SAVE one intent at a time. LOAD and EXPAND store their result
 * in the static currentPlaylist, which EXPAND uses as its source and SAVE writes out, so those two
 * need an earlier LOAD or setCurrentPlaylist. The static query methods read the stored status, so
 * other components can check progress without holding the service.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistExpander;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistLoader;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio85198_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; successful LOAD and EXPAND handling replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * setStatus updates this copy and also stores it for the static getters; the broadcast extras
     * and onDestroy read this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy; loader holds the loader of the latest
     * load or save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Radio85198_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super("Radio85198_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context context
     * @param filename name of the playlist file
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This action string must match the LOAD branch in onHandleIntent exactly, or the intent
        // is ignored.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.LOAD",
                null, context, Radio85198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
        // 0 * DAY_IN_MILLIS is 0, and loadPlaylist applies its age test only when the maximum is
        // above 0, so loads started from this intent are never marked STALE; without this extra
        // onHandleIntent would default to one day.
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0 * DateUtils.DAY_IN_MILLIS);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the load is cancelled, fails, is stale, the file is
     * missing or an IOException occurs; the status records which. On success it also passes the
     * playlist to AudioService before onHandleIntent broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age compares the data's timestamp with the moment
                // loading began, not with when it ended.
                long loadingStartedAt = System.currentTimeMillis();
                // Load data into a PlaylistLoader object and then build
                // a Playlist object out of that:
                loader.load(this, filename);
                // For a cancelled or failed loader no status is set here, so it stays LOADING and
                // null is returned; onHandleIntent then reports either the cancellation or
                // PLAYLIST_NOT_LOADED.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Consider the data stale if it is older than the given maximum age:
                    long ageMilliseconds = loadingStartedAt - loader.timestamp;
                    // Example: with a maximum of one day (86,400,000 ms) and a timestamp two days
                    // old, the age is 172,800,000 > 86,400,000, so the status is STALE and null is
                    // returned; a negative age, from a timestamp later than the start, also counts
                    // as stale.
                    if (maxAgeMilliseconds > 0
                            && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any context even
     * when the service is not running. A missing key yields UNKNOWN; a stored name that matches no
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast string used here, but not the extra keys,
     * which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to the error
     * path. Success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException leads to ERROR_SAVING
     * and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            playlistSaved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save's loader and, because the
            // status is SAVING, leaves it running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a message to let interested activities know that the playlist was saved:
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    playlistSaved = false;
                }
            }
        }
        // One error exit shared by the invalid-input case and the IOException case.
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences write; commit() writes to storage synchronously,
     * which is acceptable here because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status so receivers can tell which failure occurred,
     * so callers set the status first. LOAD and SAVE errors pass a filename and EXPAND errors a
     * playlist id; each is added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an Intent to notify the rest of the application of the error:
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * True during EXPANDING as well as LOADING, so during an expansion isExpanding, isLoading and
     * isSaving all return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isLoading, this also counts EXPANDING.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // The broadcaster must be set before any intent is handled, since every result and error
        // path sends through it.
        super.onCreate();

        // Local broadcast manager:
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is in progress:
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }

        // An expander that is pending or running is cancelled the same way, so an expansion does
        // not outlive the service.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents here one at a time in arrival order, so a long load blocks
        // later intents; that is why CANCEL is acted on in onStartCommand instead.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so isLoading is true for the
                // whole handling of the intent.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra the limit defaults to one day; createLoadIntent always
                // supplies 0, which turns the age test off.
                final long maxPlaylistAge = intent.getLongExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                boolean filenameSupplied = true;
                if (filename == null || "".equals(filename)) {
                    filenameSupplied = false;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading while a cancel arrived is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast a message to let interested activities know that the playlist was loaded:
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        } else {
                            // Broadcast a message to let interested activities know that an error occurred:
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader failed.
                            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (!filenameSupplied) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; with none loaded the intent ends in
                // ERROR_EXPANDING with a null playlist id.
                final Playlist source = currentPlaylist;
                boolean expansionSuccessful = true;
                String playlistId = null;
                if (source != null) {
                    playlistId = source.id;
                    // Each of the four resource ids goes to getStringArray below, so the intent
                    // must supply all of them.
                    int filesResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    // If cancelled before we started expanding, abort with error:
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // Returning here keeps the ERROR_EXPANDING report below from sending a
                        // second error broadcast.
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source's id and folder, copies its
                            // metadata, adds tracks from the four arrays, and build() produces the
                            // new playlist.
                            this.expander = new PlaylistExpander(source.id, source.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.name = source.name;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // If cancelled during expansion, abort with error:
                    if (expander != null && expander.isCancelled()) {
                        // Checked before the result, so a cancelled expansion is reported as
                        // cancelled even if build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast a message to let interested activities know that the playlist was expanded:
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            // Uses the filename from this same intent; savePlaylist reports its
                            // own errors and leaves the status SAVED or ERROR_SAVING instead of
                            // EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build() returned null.
                        expansionSuccessful = false;
                    }
                } else {
                    expansionSuccessful = false;
                }
                if (!expansionSuccessful) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set even when savePlaylist then rejects a null playlist or filename
                // and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.CANCEL".equals(action)) {
                 // Event will be picked up in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * stops running work at once instead of waiting behind it. The CANCEL intent is still queued
     * afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, reporting each outcome
 * through local broadcasts and a status stored in private SharedPreferences. Callers start it with
 * one of the ACTION_ intents, and onHandleIntent dispatches to loading via PlaylistLoader,
 * expanding via PlaylistExpander fed from string-array resources, or saving. The loaded or
 * expanded playlist is kept in a static field that expand and save read, so it must be set first,
 * by a load or by setCurrentPlaylist. A cancel intent is intercepted in onStartCommand on the main
 * thread, which flags the loader or expander that the worker is running. Status is written before
 * and after each step, so other components can query it through the static getStatus helpers.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static com.mivorio.dev432666.app395821.Salsa.radio.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistExpander;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio200219_PlaylistManager extends IntentService {
    /**
     * Actions are this prefix plus "action.X" and broadcasts this prefix plus "broadcast.X", so
     * receivers must register filters with these exact strings.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.";

    /** Prefix of the intent extras, which differs from the action prefix. */
    private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_STATUS, the name of the status loadPlaylist left behind,
     * which tells the reason.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Zero or a negative value disables the age check; when the extra is absent, onHandleIntent
     * uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays read by the expand action; they are passed together to
     * addTracks.
     */
    public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** Preferences filename for this class. */
    private static final String PREFS = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager";

    /** Name of preference that stores the playlist status. */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and outlives a single service start
     * while the process lives.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Set only to true, and only by a cancel intent in onStartCommand.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Creates an intent to load a playlist file, without an age limit.
     * @param context The context.
     * @param filename The filename.
     * @return The intent that will load the playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent, so it reaches only this service.
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio200219_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 overrides the one-day default in onHandleIntent, so any file age is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the load finished without cancel or failure and the file is
     * young enough; otherwise returns null with the status set to the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is the load start time minus the file timestamp; for example start
                    // 1,000,000 and timestamp 999,000 give 1,000, which passes a one-day limit of
                    // 86,400,000, while a timestamp later than start gives a negative age that is
                    // rejected unless the limit is disabled.
                    final long age = start - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Playlist is too old.
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // No playlist file. Handled by null return value.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                // Error loading playlist file. Handled by null return value.
                e.printStackTrace();
                // A FileNotFoundException is caught by the earlier clause, so only other I/O
                // errors reach here.
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it answers even when the service is not
     * running; with nothing stored it returns UNKNOWN, and valueOf throws IllegalArgumentException
     * if the stored string names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper c) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later expand or save action will use, without
     * loading a file.
     */
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Based on the persisted status, so a value such as LOADING stays until the next setStatus
     * call writes another.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return s == LOADING || s == EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return s == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return s == SAVING || s == EXPANDING;
    }

    public Radio200219_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio200219_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader created in savePlaylist, so it is
        // left alone to let the save finish.
        if (status != SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Stop a load that is still in progress.
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports loading
                // as soon as the intent is taken.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );
                // A null or empty filename ends as ERROR_LOADING with an error broadcast and no
                // load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a result, so a
                    // playlist loaded just before a cancel is dropped and currentPlaylist keeps
                    // its old value.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Current task has been cancelled.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            // Send broadcast intent that playlist was loaded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = result;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // Broadcast playlist not found or failed to load.
                        // The status tells what the error was.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(EXPANDING);
                // Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not change the playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // An absent extra yields 0, which getStringArray cannot resolve, so all four
                    // ids are required for expanding.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel that arrived before this intent stops it before any resources are
                    // read.
                    if (cancelled) {
                        // Current task has been cancelled.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the source playlist's id, name and metadata,
                            // then adds tracks from the four arrays, matched by position, before
                            // building the new playlist.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                result = expander.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over any result the expander
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        // Current task has been cancelled.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // Send broadcast intent that playlist was expanded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the status ends as
                            // SAVED or ERROR_SAVING, replacing EXPANDED.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(SAVING);
                // Saves whatever the static playlist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so it can flag work the worker is
        // running; the intent is still queued by super and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop once the cancel flags are set.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field used by broadcasts and the stored copy read by getStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously on the calling thread, so other components reading
                // getStatus see the new value as soon as this returns.
                e.commit();
            }
        }
    }

    /**
     * Requires a non-null playlist and a non-empty filename; any other input, or an IOException
     * while writing, falls through to the error path below.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Reusing the loader field for saving is what the SAVING check in onDestroy relies on.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                // Send broadcast intent that playlist was saved.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(Radio200219_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bcastIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through to handle error path outside this block.
            }
        }

        // An error occurred.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status is sent as the reason, and null arguments are left out of the intent
     * rather than sent as null extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Send broadcast intent that an error occurred.
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }
}

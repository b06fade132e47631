/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued request at a
 * time, and reports progress in two ways: a status enum persisted in private SharedPreferences and
 * broadcasts sent through LocalBroadcastManager. onHandleIntent dispatches on the action string to
 * loadPlaylist, the PlaylistExpander or savePlaylist, and each step records its state with
 * setStatus. A static loadedPlaylist holds the latest loaded or expanded result, so a later expand
 * or save request works on it. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader and expander. Static helpers read the persisted status, so other
 * components can query progress without a service instance.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73419_PlaylistManager extends IntentService {

    /**
     * Ends with a dot, so the action names below are formed by appending directly to it.
     */
    private final static String PACKAGE_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.";
    /**
     * Everything before the last '.', which drops the trailing dot; this is the name of the
     * preferences file that holds the status.
     */
    final static String SETTINGS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.lastIndexOf('.'));
    /**
     * Key in the SETTINGS_NAME preferences under which setStatus stores PlaylistStatus.name().
     */
    private final static String SETTINGS_STATUS = "STATUS";

    /**
     * Actions accepted by onHandleIntent and onStartCommand.
     */
    private final static String RECEIVE_PLAYLIST_ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private final static String RECEIVE_PLAYLIST_ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private final static String RECEIVE_PLAYLIST_ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private final static String RECEIVE_PLAYLIST_ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    /**
     * Actions of the local broadcasts this service sends; only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private final static String SEND_PLAYLIST_ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    private final static String SEND_PLAYLIST_ACTION_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String SEND_PLAYLIST_ACTION_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String SEND_PLAYLIST_ACTION_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String SEND_PLAYLIST_ACTION_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; they are written out in full
     * rather than built from PACKAGE_PREFIX.
     */
    private final static String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, one day; used only when a load intent has no max-age
     * extra.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller of
     * the static accessors.
     */
    private static Playlist loadedPlaylist = null;

    public Radio73419_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio73419_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist
     * file. If the service is already performing a task this action will be
     * queued.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class routes the intent to this service, and the action selects
        // the load branch.
        Intent intent = new Intent(RECEIVE_PLAYLIST_ACTION_LOAD, null, context,
                Radio73419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age signals no freshness checking.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the specified playlist.
     * 
     * @param filename
     *            the name of the file to load the playlist from.
     * @param maxAgeMillis
     *            how old the file can be before it is considered stale. Set to
     *            0 to disable checking for stale files.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns non-null only when the file loads and passes the age check, with status FRESH;
        // cancellation, failure, staleness, a missing file or an IOException all return null.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Stop without updating the status if loading was cancelled
                // or did not complete.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }

                // Should we check for file freshness?
                if (maxAgeMillis > 0) {
                    // Yes. Is the file stale?
                    long ageMillis = now - playlistFile.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE; a timestamp in the future
                    // gives a negative age and is also treated as stale.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        // The playlist may be stale...
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistFile.getPlaylist(this);

                // Mark the playlist as fresh. The status is shared through
                // the settings.
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only about a playlist that passed every check.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SETTINGS_STATUS)) {
                result = PlaylistStatus
                        .valueOf(settings.getString(
                                SETTINGS_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Replaces the shared playlist that expand and save requests read.
     */
    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success it sets SAVED, broadcasts the
     * filename and returns early, and every other path ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // playlistFile is shared with onDestroy, which leaves it alone while the status is
            // SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(SEND_PLAYLIST_ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast((intent));
                return;
            } catch (IOException e) {
                // After logging, control falls through to the error status and broadcast below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and persists it; commit writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SETTINGS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell which stage failed; the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(SEND_PLAYLIST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast((intent));
    }

    // Static access to the loaded playlist.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context without the service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods depend on this being set, which onCreate does before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called before the service exits so we can clean up...
    @Override
    public void onDestroy() {
        // Cancels an unfinished load, but not while saving, so a write in progress is not cut
        // short.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            // Don't cancel if we are saving...
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stops an expansion that is queued or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Use this to determine what action as specified in the intent.
        if (intent != null) {
            // Runs on the worker thread, one intent at a time, in the order the intents were
            // queued.
            String action = intent.getAction();
            if (RECEIVE_PLAYLIST_ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // from this point on.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here, which turns off the age check; the one-day
                // default applies only to intents that omit the extra.
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMilliseconds);
                    // Picks up a cancel request made through onStartCommand while loadPlaylist was
                    // running.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // On success, the playlist becomes the shared loadedPlaylist before the id and
                    // filename are broadcast.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent
                                    .setAction(SEND_PLAYLIST_ACTION_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast((loadedIntent));
                        }

                    } else {
                        // Send a notification that the playlist wasn't loaded.
                        Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(SEND_PLAYLIST_ACTION_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast((loadedIntent));
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (RECEIVE_PLAYLIST_ACTION_EXPAND.equals(action)) {
                // Rebuilds the shared playlist from four string-array resources whose ids arrive
                // as extras; it needs an earlier load or setPlaylist call.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    String playlistId = loaded.id;
                    // A missing extra gives 0, so callers must supply all four resource ids for
                    // getStringArray to find them.
                    int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not the empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                                    .getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the loaded playlist's id and name, so the
                            // expanded result keeps the same identity.
                            expander = new Playlist.PlaylistExpander(
                                    loaded.id, loaded.name);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesId);
                                String[] titles = resources
                                        .getStringArray(titlesId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsId);
                                String[] trackTypeNames = resources
                                        .getStringArray(trackTypesId);
                                // Copy the playlist's settings to the expander.
                                expander.repeatMode = loaded.repeatMode;
                                expander.shuffleMode = loaded.shuffleMode;
                                expander.description = loaded.description;
                                expander.author = loaded.author;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypeNames).build();
                            }
                        }
                    }
                    // Checks whether onStartCommand cancelled the expander while addTracks or
                    // build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // The order is EXPANDED, then the AudioService notice, then the shared
                        // playlist swap with its broadcast, then an optional save that moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(SEND_PLAYLIST_ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast((broadcast));
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (RECEIVE_PLAYLIST_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and it reports ERROR_SAVING when no
                // playlist is loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (RECEIVE_PLAYLIST_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as each intent arrives, so a cancel takes effect while
            // another request is still running on the worker thread.
            if (RECEIVE_PLAYLIST_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                this.stopSelf();
            }
        }
        // The superclass still queues every intent for onHandleIntent, where a cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Member the screen calls, over loadedPlaylist
    static void setPlaylist(Playlist playlist) {
        // Has the same effect as setLoadedPlaylist, and later expand and save requests act on this
        // playlist.
        loadedPlaylist = playlist;
    }
}

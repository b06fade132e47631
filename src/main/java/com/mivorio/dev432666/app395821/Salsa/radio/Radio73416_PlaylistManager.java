/*
 * Runs playlist work for the radio feature as a queued background service: it loads a playlist
 * from a local file, expands the current playlist with tracks taken from string-array resources,
 * and saves it back to a file. Requests arrive as intents and are handled one at a time in
 * onHandleIntent, while CANCEL is acted on at once in onStartCommand by flagging the loader and
 * expander. Progress is kept as a PlaylistStatus both in a field and in SharedPreferences, so the
 * static query helpers can read it from any component. Results go out as local broadcasts, and the
 * playlist held in the static currentPlaylist is what EXPAND and SAVE work on, so a successful
 * LOAD has to come first.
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

public class Radio73416_PlaylistManager extends IntentService {

    /**
     * The name given to IntentService names its worker thread, on which onHandleIntent runs each
     * queued intent in turn.
     */
    public Radio73416_PlaylistManager() {
        super("Radio73416_PlaylistManager");
    }

    //	Action to load a playlist
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    //	Action to expand a loaded playlist
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    //	Action to save the current playlist
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    //	Action to cancel loading or expanding
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    //	Extra to specify local file name
    private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";

    //	Extra to specify an array of file resources used to expand a playlist
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";

    //	Extra to specify an array of title resources used to expand a playlist
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";

    //	Extra to specify an array of description resources used to expand a playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    //	Extra to specify an array of types used to expand a playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //	Extra to save a playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //	Extra to reload a playlist only if older than this many milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //	Extra describing the status of the PlaylistManager
    private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";

    //	Extra carrying the id of a playlist
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";

    //	Broadcast by PlaylistManager if playlist was loaded
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    //	Broadcast by PlaylistManager if playlist was not loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    //	Broadcast by PlaylistManager if playlist was saved
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    //	Broadcast by PlaylistManager if playlist was expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    //	Broadcast by PlaylistManager if there was an error or a cancellation while loading, expanding or saving a playlist
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    //	Used to store status in SharedPreferences
    private static final String PREF_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    /**
     * Key under which setStatus stores the enum name(), so readStatus can turn it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the loaded or expanded playlist outlives a single service instance and can be
     * read through the static accessors without a running service.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread but read and flagged as cancelled from
     * onStartCommand and onDestroy, which run on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError and the
     * NOT_LOADED broadcast send this field, so the status has to be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL request; LOAD and EXPAND check it to report CANCELLED_LOADING or
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Creates an "Load Intent" to load a local radio playlist.
     *
     * @param context  A context.
     * @param filename The filename of a file containing the playlist.
     * @return The "Load Intent".
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // An explicit intent aimed at this service, so it is delivered here whatever action string
        // it carries.
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio73416_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, where the LOAD
        // handler would otherwise use its one-day default.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }


    /*
	 * Loads a playlist from a local file.
	 */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // Stays null on cancellation, failure, a stale file or an exception, and the caller tells
        // these cases apart through status and the loader's flags. When the loader reports
        // cancelled or failed, no status is set here, so it is left at the LOADING set by the
        // caller.
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() ||
                        playlistFile.hasFailed()) {
                    return result;
                }
                // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                // which is within the default 86,400,000 and so FRESH. A timestamp later than now
                // gives a negative age, which counts as STALE unless maxAgeMillisecs is 0 or less.
                long playlistAge = now - playlistFile.timestamp;
                if ((maxAgeMillisecs <= 0) ||
                        ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller sets it as current
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /*
     * Used to read PlaylistStatus from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet, for example before any request has
        // run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns a literal, so the static fields above can call it while the class is being
     * initialized; PREF_NAME drops its trailing dot to name the preferences file.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }


    /*
     * Saves a playlist to a local file.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null or empty filename or no playlist ends the call with ERROR_SAVING and an ERROR
        // broadcast, and the loader is left untouched.
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                    null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        // The exception is kept and handled after the try block, so the SAVED broadcast goes out
        // only when save returns without throwing.
        IOException throwable = null;
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            throwable = e;
        }
        if (throwable != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                    null);
        }
    }


    /*
     * Saves the PlaylistStatus in SharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right after this call carries the new status
        // even if the preferences cannot be written.
        status = newStatus;
        SharedPreferences pref =
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call that follows in another
                // component sees the new value at once.
                editor.commit();
            }

        }
    }

    /*
     * Used to send an ERROR broadcast.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        // Receivers learn the cause from EXTRA_STATUS; the filename and playlist id are added only
        // when known, so EXPAND errors carry an id and no filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     *
     * @return Reference to current Playlist - may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns true if currently expanding a playlist, false otherwise.
     *
     * @param context Context for reading shared preferences.
     * @return True if currently expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the service field, so it works from any component
        // holding a context, even when no service instance exists.
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if currently loading or expanding a playlist, false otherwise.
     *
     * @param context Context for reading shared preferences.
     * @return True if currently loading or expanding a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if currently saving or expanding a playlist, false otherwise.
     *
     * @param context Context for reading shared preferences.
     * @return True if currently saving or expanding a playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager sends only within this app's process; every result and error broadcast uses
        // it, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, which lets a save that is in progress
        // run to its end instead of being flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its own cancel method.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no status change and no broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            //  LOADING.

            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

//          Load playlist from local file
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // This check comes after loadPlaylist, so a CANCEL that arrived during loading is
            // reported as CANCELLED_LOADING rather than as a loaded or missing playlist.
            if (cancelled ||
                    ((playlistFile != null) && playlistFile.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader reported failure.
                broadcastIntent.putExtra(EXTRA_STATUS,
                        status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME,
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        }
        if (ACTION_EXPAND.equals(action)) {
//          EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            // Expansion builds on the playlist left by an earlier LOAD or setCurrentPlaylist; with
            // none, it ends with ERROR_EXPANDING.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,
                        null);
                return;
            }
            String playlistId = playlist.id;
            // Each resource id defaults to 0, and Resources.getStringArray throws
            // NotFoundException for an id that does not exist, so the caller has to supply all
            // four arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so saving can still be requested; savePlaylist
            // then rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,
                        playlist.id);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the name, author, description and image of the
                        // one it expands; only tracks come from the resources.
                        expander.name = playlist.name;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander
                                .addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                .build();
                    }

                }
            }
            // Checked after build so that a CANCEL sent during expansion wins over a result that
            // was built anyway.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,
                        playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Order on success: status EXPANDED, AudioService is told, the playlist becomes
                // current, the EXPANDED broadcast goes out, and only then is the optional save
                // run.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio73416_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist,
                            filename);
                }
            }
            else {
                // A null result here, with no cancellation, also covers the case where
                // getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,
                        playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
//          SAVING.
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again and handles a null current playlist or filename as
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        }
        if (ACTION_CANCEL.equals(action)) {
//          CANCEL is handled in onStartCommand.
        }

    }


    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a queued LOAD or EXPAND is still running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
//              CANCEL.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent passes over it without
        // any effect.
        return super.onStartCommand(intent, flags, startId);
    }

    // Members the screen calls, over currentPlaylist, getActionPrefix and readStatus
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the same static playlist that setCurrentPlaylist sets and that EXPAND and SAVE then
     * work on.
     */
    static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return getActionPrefix();
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        return readStatus(context);
    }

    /** True while loading or expanding: the playlist then comes by broadcast. */
    static boolean isActive(ContextWrapper context) {
        return isLoadingOrExpanding(context);
    }

    /**
     * Delegates to isSavingOrExpanding, so it returns true during EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        return isSavingOrExpanding(context);
    }
}

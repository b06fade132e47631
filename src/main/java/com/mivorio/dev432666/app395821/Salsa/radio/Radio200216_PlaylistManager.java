/*
 * Runs playlist work that arrives as intents, one at a time on the IntentService worker thread:
 * loading a playlist file, expanding the loaded playlist with tracks from string-array resources,
 * and saving it. Each result goes out as a local broadcast carrying the filename, playlist id or
 * status name. The current status is also written to shared preferences, so the static helpers can
 * report it from any context. The last loaded or expanded playlist sits in a static field that
 * expand and save requests read, so one of them must be set first. Cancel intents are caught on
 * the main thread in onStartCommand, which sets flags the worker checks.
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

/**
 * PlaylistManager handles loading of playlists, expanding the playlist
 * with titles & descriptions, and saving the expanded playlist.
 */
public class Radio200216_PlaylistManager extends IntentService {
    /**
     * Load, expand and save are handled in onHandleIntent; cancel is acted on in onStartCommand,
     * and onHandleIntent has no branch for it.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST  = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST  = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_WORK  = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.CANCEL";

    /**
     * Used as the load source, the save target and the filename echoed in broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
    /**
     * Zero or less turns off the staleness check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three hold ids of string-array resources that are passed as parallel
     * arrays to the expander.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must be registered in
     * the same process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.ERROR";


    private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Per-instance copy of the status; broadcastError and onDestroy read this field rather than
     * the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and nothing here sets it back to false, so later loads and
     * expansions in this instance report a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances of the service in the process and outlives a
     * stopped service.
     */
    private static Playlist loadedPlaylist;

    public Radio200216_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Radio200216_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so the loaded playlist is
     * accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio200216_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);


        if (settings != null && settings.contains(STATUS_PREF))
        {
            String s = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        // An expansion counts as loading here, and as saving in isSaving, because it can end in a
        // save when EXTRA_SAVE_AFTER_EXPANDING is set.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; then it sets FRESH and
     * notifies AudioService. A cancelled or failed load returns null and leaves the status the
     * caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        try {
                // The clock is read before the load. Example: maxAge 86,400,000 with a timestamp
                // 90,000,000 ms earlier gives age 90,000,000, which is STALE; a timestamp in the
                // future gives a negative age, also STALE.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns null with the status still LOADING; handleLoadPlaylist then reports
                // either a cancel or BROADCAST_PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                long playlistAge = currentTime - loader.timestamp;

                // Reject the playlist if it is too old.
                if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
                {
                    errorStatus = PlaylistStatus.STALE;
                }
                else
                {
                    Playlist loaded = loader.getPlaylist(this);
                    playlist = loaded;
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Only an error path changes errorStatus, so a successful FRESH status is not overwritten.
        if (errorStatus != PlaylistStatus.UNKNOWN)
            setStatus(errorStatus);

        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from falling through to the ERROR_SAVING
                // status and the error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(status);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcasting an error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running so an in-progress save is not
        // marked cancelled; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_WORK.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is set before the filename is checked, so callers of isLoading see
                // the request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                handleLoadPlaylist(filename, maxTime);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot of the static playlist so a concurrent setLoadedPlaylist
                // cannot change it mid-expansion.
                Playlist loaded = loadedPlaylist;

                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loaded.id;
                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // Copies the loaded playlist's metadata onto the expander so the
                            // expanded playlist keeps the same link, folder, name and description.
                            expander.link = loaded.link;
                            expander.folder = loaded.folder;
                            expander.name = loaded.name;
                            expander.description = loaded.description;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may have been cancelled while it was running.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // On success the status goes to EXPANDED, then to SAVING and SAVED or ERROR_SAVING
                // if a save follows.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the static playlist with the expanded one, so later save intents
                    // and getLoadedPlaylist use it.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding)
                        savePlaylist(playlist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held statically; if none is held,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            }
        }
    }

    /**
     * Cancellation is checked before the result, so a playlist that did load is dropped as
     * CANCELLED_LOADING, even though loadPlaylist already set FRESH and notified AudioService.
     */
    private void handleLoadPlaylist(String filename, long maxAgeMillisecs) {
        if (filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else if (playlist != null)
        {
            broadcastPlaylist(filename, playlist);
        }
        else
        {
            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
            // still LOADING when the loader failed quietly.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylist(String filename, Playlist playlist)
    {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before broadcasting, so receivers that call getLoadedPlaylist
            // get this playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}

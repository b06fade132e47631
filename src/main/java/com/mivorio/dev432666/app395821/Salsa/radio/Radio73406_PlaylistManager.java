/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome reaches
 * in-process receivers through LocalBroadcastManager, either as a success action or as
 * ACTION_ERROR or ACTION_PLAYLIST_NOT_LOADED carrying a status name. The loaded or expanded
 * playlist lives in the static currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD,
 * EXPAND or setCurrentPlaylist left there. Each status change goes through setStatus, which also
 * writes it to shared preferences so the static busy checks work without a service instance. A
 * CANCEL intent is handled in onStartCommand before queuing and flags the running loader and
 * expander, so the worker reports a cancelled status.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents queue up and are handled one after another on a single worker
 * thread; the instance fields below last for one service lifetime, while currentPlaylist is
 * static.
 */
public class Radio73406_PlaylistManager extends IntentService {

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL is intercepted earlier
     * in onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process see
     * them; ERROR and NOT_LOADED carry EXTRA_STATUS with a PlaylistStatus name.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.ERROR";
    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic before widening to long. Used
     * only when a LOAD intent has no max-age extra; createLoadIntent always sets 0, which turns
     * the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours
    public static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays EXPAND reads; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * getActionPrefix() ends with a dot, so dropping the last character gives the prefix without
     * it, used as the shared-preferences file name for the persisted status.
     */
    private static final String STATE_PREFS_KEY = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String STATE_PREF_STATUS = "STATUS";

    /**
     * Created in onCreate, so it exists before any onHandleIntent call.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so once set it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance within the process; LOAD and EXPAND replace
     * it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Radio73406_PlaylistManager() {
        super("Radio73406_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check in loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio73406_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file or throws; status becomes
     * STALE, FRESH, NOT_FOUND or ERROR_LOADING, and stays LOADING as the caller set it for a
     * cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            playlistLoader = new Playlist.PlaylistLoader();
            if (null != playlistLoader) {
                // Sampled before load so the time spent reading is not added to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAgeMillis = currentTimeMillis - playlistLoader.timestamp;
                    // Example: max age 86,400,000 ms and a file timestamp 25 hours old gives
                    // 90,000,000 ms, above the limit, so STALE; a timestamp in the future gives a
                    // negative age and also counts as stale. A max age of 0 or less skips this.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException so a missing
            // file gets its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last stored PlaylistManager status from the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusStr;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_PREFS_KEY, Context.MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains(STATE_PREF_STATUS))) {
            statusStr = prefs.getString(STATE_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Only setStatus writes this key, always with a name() value; valueOf would throw for
            // any other string.
            status = PlaylistStatus.valueOf(statusStr);
        }

        // The value persists in preferences, so it is whatever setStatus last stored, possibly by
        // a service instance that has since stopped.
        return status;
    }

    /**
     * Common prefix of this service's names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, playlistLoader is the one savePlaylist created for writing and is not
        // marked cancelled here; in any other status a pending or running loader is.
        if ((status != PlaylistStatus.SAVING) &&
                (null != playlistLoader) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent or an unmatched action, including a queued
        // CANCEL, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24-hour default only when the extra is absent.
                final long playlistMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliseconds);
                    // A flagged loader or expander also counts as cancelled; playlistExpander may
                    // be left over from an earlier EXPAND on this instance.
                    if (cancelled || ((null != playlistLoader) && (playlistLoader.isCancelled())) ||
                            ((null != playlistExpander) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (null != playlist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Sent when loadPlaylist returned null without cancellation;
                            // EXTRA_STATUS gives the reason, such as STALE or NOT_FOUND.
                            final Intent useDefaultIntent = new Intent();
                            useDefaultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            useDefaultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            useDefaultIntent.putExtra(EXTRA_STATUS, status.name());
                            useDefaultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(useDefaultIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast omits
                    // EXTRA_FILENAME only when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static currentPlaylist, so one must already be stored;
                // otherwise the outer else reports ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (null != playlist) {
                    // Kept so error broadcasts after the expander is built can still name the
                    // source playlist.
                    final String originalPlaylistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so no expander is built on this path.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Id and name go through the constructor; description, repeat and
                            // shuffle modes and category are copied onto the expander below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != playlistExpander) {
                                // Read the track lists from the given string-array resources
                                final String[] filenamesToLoad = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.category = playlist.category;
                                // The four arrays go to addTracks together, in the order files,
                                // titles, descriptions, track types.
                                expandedPlaylist = playlistExpander.addTracks(filenamesToLoad, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks runs is caught here, and the built
                    // playlist is not used.
                    if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (null != expandedPlaylist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only after AudioService has the new playlist; the
                                // broadcast carries its id.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // savePlaylist switches status to SAVING and then to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so callers set the status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports success with ACTION_PLAYLIST_SAVED, and any failure through broadcastError after
     * setting ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if ((null != playlist) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, which is why onDestroy checks for SAVING before cancelling
            // it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                if (false) {
                    throw new IOException();
                }
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                ok = true;
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for rejected arguments and for a caught IOException.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts from this instance carry the new value even if
        // preferences are unavailable.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((null != prefs)) {
            editor = prefs.edit();
            if ((null != editor)) {
                editor.putString(STATE_PREF_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call right after reads the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Static access lets code outside the service read or replace the playlist that EXPAND and
     * SAVE act on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is PlaylistManager busy loading or expanding right now?
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than a service field, so it works whether or not the
        // service is running.
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is PlaylistManager busy expanding right now?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is PlaylistManager busy saving or expanding right now?
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches work
        // already running on the worker.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // The worker checks this flag, and the loader and expander states, after their calls
            // return.
            cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent has no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

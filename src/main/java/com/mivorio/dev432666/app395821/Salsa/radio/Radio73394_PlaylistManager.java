/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, building an
 * expanded copy of the current playlist from string-array resources, and saving it. Requests are
 * handled one at a time in onHandleIntent. Each step is recorded as a PlaylistStatus in private
 * shared preferences, and each outcome is reported by local broadcast. The playlist in use lives
 * in a static field, so a load or expand must store one before a later expand or save can use it.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread.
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

public class Radio73394_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the request actions this service accepts and the broadcast actions it
     * sends; callers can read it through getActionPrefix.
     */
    private final static String ACTION_PREFIX =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.";

    private final static String EXTRA_PREFIX =
            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";

    /**
     * Private preferences file that keeps the status outside any one service instance, so the
     * static status queries can read it from any ContextWrapper.
     */
    private final static String STATUS_PREFS_NAME =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager";

    /**
     * Requests handled in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcomes sent through LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED and ERROR also
     * carry EXTRA_STATUS holding the status name.
     */
    static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys; for ACTION_EXPAND each of the four RES_ID extras must name a string-array
     * resource, and EXTRA_MAX_AGE_MILLISECS is a long where zero or less turns the age check off.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private final static String STATUS_PREF_KEY = "STATUS";

    /**
     * Shared by every instance and by callers through the static getter and setter; a successful
     * load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set when a cancel intent arrives and stays true for the life of this instance, so later load
     * and expand requests it handles end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus; onDestroy reads it to spare a save
     * in progress.
     */
    private volatile PlaylistStatus status;

    /**
     * These queries read the persisted status, so they reflect the last value committed by any
     * instance, or UNKNOWN if none has been written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when the key is absent; otherwise valueOf needs the stored text to match a
     * PlaylistStatus constant name, as every value written by setStatus does.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
                contextWrapper.getSharedPreferences(STATUS_PREFS_NAME,
                        MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREF_KEY)) {
            String statusName = statusPrefs.getString(
                    STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * IntentService uses the name for its worker thread; status starts as UNKNOWN in memory only,
     * leaving the stored value untouched.
     */
    public Radio73394_PlaylistManager() {
        super("Radio73394_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with max age 0, so the file is accepted however old; onHandleIntent
     * uses its one-day default only when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio73394_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // no maxAgeMillisecs means do not enforce max age
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads synchronously and returns the playlist only when the loader ends neither cancelled nor
     * failed and its timestamp passes the age check. FileNotFoundException gives NOT_FOUND and
     * other IOExceptions give ERROR_LOADING, both returning null. A loader that fails or is
     * cancelled without throwing returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        // Taken before loading, so the time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();
        // Kept in the field so a cancel or onDestroy on the main thread can mark it CANCELLED
        // during the load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a max of 86,400,000 ms (one day), a timestamp two hours old
                    // gives age 7,200,000 and the result is FRESH. A timestamp 25 hours old, or
                    // one in the future (negative age), gives STALE and null.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Without them, or when saving throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast carries the file name.
     * On success, SAVED is committed before BROADCAST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist for writing is kept in the field; onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // report saved (thru broadcast)
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows, and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs =
                getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, taken from the status just set; the file name
     * and playlist id are attached only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it. A cancel therefore
     * reaches the loader or expander while onHandleIntent is still busy with an earlier intent.
     * The cancel intent is still passed on to super, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks a running or pending loader CANCELLED unless a save is under way, and cancels a
     * running or pending expander whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch first commits LOADING, EXPANDING or SAVING so the static queries report the
     * work, then ends with a final status and a broadcast of the result.
     */
    @Override
    protected void onHandleIntent(Intent actionIntent) {
        if (actionIntent != null) {
            String action = actionIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = actionIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms only when the extra is missing; newLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = actionIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default one day
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel may arrive during loadPlaylist, so the flag and both workers are
                    // checked again; a cancelled run is reported as CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // report load done (thru broadcast)
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only on this success path, before the
                            // broadcast is sent.
                            Radio73394_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            // report not loaded (thru broadcast)
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A load or earlier expand must have set the current playlist; without one the
                // request ends as ERROR_EXPANDING with no file name or id attached.
                Playlist playlist = Radio73394_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = actionIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = actionIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = actionIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = actionIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = actionIntent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so saving is attempted and savePlaylist
                    // reports ERROR_SAVING; an empty name skips saving.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                                    actionIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before resources are read, so a request handled after a cancel ends
                    // at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string array, including the default 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the id, name, link, folder, description
                                // and category of the current one, and gets its tracks from the
                                // four arrays through addTracks.
                                playlistExpander.link = playlist.link;
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancel during building reports
                    // CANCELLED_EXPANDING and leaves the current playlist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before the broadcast goes out; a requested save comes last and sends its
                        // own broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // report expand done (thru broadcast)
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio73394_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when resources or the expander were unavailable or build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If the current playlist is null or the file name is missing, savePlaylist turns
                // this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Radio73394_PlaylistManager.getCurrentPlaylist(),
                        actionIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}

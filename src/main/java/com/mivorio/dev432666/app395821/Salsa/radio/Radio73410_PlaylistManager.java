/*
 * Runs playlist work on a background worker queue: it loads a saved playlist file, expands the
 * loaded playlist with tracks from string-array resources, and saves a playlist back to a file.
 * Each request arrives as an intent, and its action picks the branch in onHandleIntent. Results go
 * out as local broadcasts carrying a filename, a playlist id or a status name. The current
 * playlist is held in a static field shared with callers, and each status change is also written
 * to private shared preferences, so static helpers such as readStatus and canLoad can report
 * progress without a service instance. A cancel request is acted on in onStartCommand by flagging
 * the service and cancelling the active loader or expander.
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

public class Radio73410_PlaylistManager extends IntentService {

    /**
     * Builds a LOAD request for the given file. The max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted rather than held to the default used when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio73410_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers can match them
     * with the value getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the last status under the key STATUS;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager";

    // Extras use a prefix without the radio id
    private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Volatile because onHandleIntent sets these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Static, so the playlist outlives a single service instance. A load or an expansion replaces
     * it, and the EXPAND and SAVE requests read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the persisted status rather than the instance field, so it works from any component;
     * it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            rc = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status. Broadcasts read it for EXTRA_STATUS, and onDestroy checks
     * it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared in this class, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Radio73410_PlaylistManager() {
        super("Radio73410_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every branch of onHandleIntent sends
        // its result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While the status is SAVING, a running loader is left alone, so a save in progress is not
        // marked cancelled. The expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so the branches below
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the filename is checked, so readers see LOADING
                // at once; an empty or missing filename then ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: the flag set by onStartCommand, or a
                    // cancelled loader or expander, turns even a successful load into
                    // CANCELLED_LOADING and an error broadcast.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio73410_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if(loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio73410_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigns the static field explicitly, because the local variable of the
                        // same name shadows it here.
                        Radio73410_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expansion left in the
                // static field. With none, it fails at once with ERROR_EXPANDING and no id.
                Playlist playlist = loadedPlaylist;
                if(playlist != null) {
                    final String playlistId = playlist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expansion needs both the flag extra and a non-empty filename;
                    // savePlaylist checks the filename again before writing.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                // The new expander is stored in the field before use, so a CANCEL
                                // arriving during addTracks or build can reach it.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(playlistExpander != null) {
                                    // The four arrays come from resource ids passed as extras, and
                                    // each id defaults to 0 when its extra is missing. All four
                                    // are handed to addTracks together.
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] trackTypes = resources.getStringArray(track_types_res_id);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    // The expander is built with only an id and a name, so the
                                    // remaining metadata is copied from the loaded playlist to
                                    // carry it into the built result.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancelled expander discards any built playlist. Otherwise a null result
                    // means the build produced nothing, and the status becomes ERROR_EXPANDING.
                    if(playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, before the broadcast goes out and before
                            // the static field is swapped to the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio73410_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio73410_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if(saveAfterExpanding) {
                                // The save runs on this same worker thread, so within one request
                                // the status goes EXPANDED, then SAVING, then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current static playlist; a null playlist or an empty filename ends as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService calls this on the main thread before queuing the intent, so a CANCEL takes
     * effect while an earlier request is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After flagging, the service asks itself to stop. The CANCEL intent is still
                // passed to super and queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success it returns early after the SAVED broadcast. Every other path, including a null
     * playlist, an empty filename or an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy and onStartCommand can reach the loader; onDestroy
            // skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio73410_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then writes the name to preferences with commit, which writes
     * synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers tell cancel, load, expand
     * and save failures apart by EXTRA_STATUS. The filename and id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio73410_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(Radio73410_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when it is fresh. Stale, missing, failed and cancelled loads all
     * return null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist rc = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the age.
                long timeNowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = timeNowMillisecs - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age. With the one-day default, a file
                    // stamped two days ago gives an age of 172800000, which is above 86400000, so
                    // it is STALE. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rc = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rc);
                    }
                } else {
                    rc = null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rc;
    }

    // Member the screen calls, over readStatus
    /** True when the manager saved or loaded the playlist file. */
    static boolean canLoad(ContextWrapper context) {
        // Only SAVED and FRESH count. Any other status, including UNKNOWN when nothing is stored,
        // gives false.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVED || status == PlaylistStatus.FRESH;
    }
}

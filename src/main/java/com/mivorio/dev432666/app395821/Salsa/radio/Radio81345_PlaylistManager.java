/*
 * Runs playlist work on a background worker thread: it loads a stored playlist, expands the
 * current playlist with tracks listed in string-array resources, and saves a playlist to a file.
 * Each step records a status both in a volatile field and in private shared preferences. Because
 * the status is stored, static helpers such as isLoading can answer for other components without
 * holding the service. A successful load or expand replaces the static current playlist and
 * notifies AudioService. Every outcome is reported through local broadcasts whose actions share
 * one prefix. A cancel request is caught in onStartCommand on the main thread, so it can reach a
 * load or expand already running on the worker.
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

public class Radio81345_PlaylistManager extends IntentService {

    /**
     * Receivers match this prefix followed by PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String	BROADCAST_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager.broadcast.";
    /**
     * Preferences file that holds the last status under STATUS_PREF_KEY; setStatus writes it and
     * readStatus reads it.
     */
    private static final String	PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String	EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
    private static final String	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String	EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String	EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String	EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";

    private static final String	ACTION_LOAD = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager.action.LOAD";
    private static final String	ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager.action.EXPAND";
    private static final String	ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager.action.SAVE";
    private static final String	ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager.action.CANCEL";

    /**
     * Static, so it outlives any one service instance. A successful load or expand sets it, as
     * does setCurrentPlaylist, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel request in onStartCommand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio81345_PlaylistManager() {
        super("Radio81345_PlaylistManager");
    }

    /**
     * Passes a maximum age of zero, which loadPlaylist treats as no age limit; an intent without
     * this extra would get the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio81345_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Stores the loader in playlistStore so a cancel request can reach it mid-load. Returns null
     * unless the load succeeds and the playlist is young enough. If the loader reports
     * cancellation or failure, the status is left as LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started.
                long currentTime = System.currentTimeMillis();

                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a timestamp 10,000 ms before now with maxAge 5,000 gives an age of
                    // 10,000, which exceeds the limit, so the status is STALE. A negative age,
                    // from a timestamp in the future, is also STALE.
                    long playlistAge = currentTime - playlistStore.timestamp;

                    // a maximum age of zero or less accepts a playlist of any age
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String statusStr = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * BROADCAST_PREFIX and every ACTION_ constant start with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio81345.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the save. That case, and an
     * IOException, both end in ERROR_SAVING and an ERROR broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent dataIntent = new Intent();
                    dataIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dataIntent.putExtra(EXTRA_FILENAME, fileName);

                    // Sent only after the status is SAVED, so a receiver calling isSaving sees the
                    // save as finished.
                    broadcastManager.sendBroadcast(dataIntent);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so a
     * readStatus right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name so receivers can tell which step failed. The file
     * name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistName) {
        Intent dataIntent = new Intent();
        dataIntent.setAction(BROADCAST_PREFIX + "ERROR");
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            dataIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistName != null) {
            dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }

        broadcastManager.sendBroadcast(dataIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so the result reflects the last status written even after the
     * service has stopped. EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, since an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load is cancelled by setting its
        // state directly, and the expander is cancelled through its own cancel().
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null &&
                (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

                return;
            }

            playlist = loadPlaylist(fileName, maxAge);

            // Cancellation is checked after loadPlaylist returns and takes precedence over a
            // successful result: the playlist is dropped and CANCELLED_LOADING is reported.
            if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent dataIntent = new Intent();
                    dataIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                    // newly loaded playlist.
                    currentPlaylist = playlist;

                    dataIntent.putExtra(EXTRA_FILENAME, fileName);
                    dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(dataIntent);
                }
            } else {
                Intent dataIntent = new Intent();
                dataIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader reported failure.
                dataIntent.putExtra(EXTRA_STATUS, status.name());
                dataIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(dataIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist already in place from a load or from setCurrentPlaylist;
            // without one the request ends in ERROR_EXPANDING.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }
            String originalPlaylistName = originalPlaylist.id;

            // All four ids must be supplied. A missing one stays 0, which is never a valid
            // resource id, and getStringArray then throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes the empty-string test, so save can be true with no name;
            // savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(saveFileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);

                return;
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                String[] files = null, titles = null, descriptions = null, trackTypes = null;

                if (resources != null) {
                    // The expander is built with the original's id and name, and below it takes
                    // over the original's author, image URL, description and category.
                    this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                            originalPlaylist.name);
                    if (this.playlistExpander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.author = originalPlaylist.author;
                        playlistExpander.imageUrl = originalPlaylist.imageUrl;
                        playlistExpander.description = originalPlaylist.description;
                        playlistExpander.category = originalPlaylist.category;

                        // The four arrays are handed over together as files, titles, descriptions
                        // and track types.
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives while tracks are being added discards the built playlist and
            // reports CANCELLED_EXPANDING with the original id.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistName);

                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist switches to it just
                // after.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent dataIntent = new Intent();
                    dataIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(dataIntent);
                }

                // The save runs after the PLAYLIST_EXPANDED broadcast, moving the status from
                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; if it is null, the result is
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;

            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, not when it would be dequeued, so it
        // sets the flag and cancels any held loader or expander while they are working. stopSelf()
        // then ends the service, which runs onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

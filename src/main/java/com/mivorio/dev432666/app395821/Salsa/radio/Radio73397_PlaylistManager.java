/*
 * Runs playlist work on a background worker, one queued intent at a time: it loads a playlist from
 * a file, expands the shared playlist with tracks taken from resource string arrays, and saves the
 * shared playlist to a file. A static shared playlist links these steps: a successful load or
 * expand replaces it, and expand and save read it, so a load (or setSharedPlaylist) must come
 * before either. Each status change is written to private SharedPreferences so the static query
 * methods can read it from any component. Results go out as local broadcasts. A cancel request is
 * handled as soon as it arrives, before it is queued.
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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in the background.
 * <p/>
 * <p>To enqueue a task for background resolution use the static methods provided - for example {@link #buildLoadIntent}
 * call {@link android.content.ContextWrapper#startService} passing in the result.</p>
 * <p/>
 * <p>Tasks communicate results and state (loading, saving etc)
 * to clients via Broadcast Intents, passing any relevant data in {@code extra} fields of the Broadcast Intent.</p>
 */
public class Radio73397_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the last status under the key "STATUS". It
     * keeps that status readable after this service instance has been destroyed.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Intent actions this service accepts. CANCEL takes effect in onStartCommand, and
     * onHandleIntent then ignores it when it is dequeued.
     */
    public static final class Action {
        public static final String LOAD = getActionPrefix() + "action.LOAD";
        public static final String EXPAND = getActionPrefix() + "action.EXPAND";
        public static final String SAVE = getActionPrefix() + "action.SAVE";
        public static final String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    public static final class BroadcastAction {
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

    }

    /**
     * Keys for intent extras, used both in requests to this service and in the broadcasts it
     * sends.
     */
    public static final class Extra {
        public static final String FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
        public static final String PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
        public static final String STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
        public static final String MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    // The most recently loaded or expanded Playlist
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL request on the main thread and never cleared. Any later LOAD or EXPAND
     * handled by this same instance therefore reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and every save. onStartCommand and onDestroy can mark it cancelled
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Radio73397_PlaylistManager() {
        super(Radio73397_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for loading a playlist from a file
     *
     * @param context  the Context
     * @param filename filename for the Playlist
     * @return an intent that can be sent using context.startService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded this way
        // is accepted however old it is.
        Intent intent = new Intent(Action.LOAD, null, context, Radio73397_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, staleness, a missing file, an I/O error or a failed load. In
     * every case except cancellation and a plain failure, the reason is recorded first with
     * setStatus. When the loader fails without throwing, the status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started and not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return playlist;
                } else if (!loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age, which also counts as stale.
                    // For example, with maxAgeMillis = 86,400,000, a playlist saved 90,000,000 ms
                    // before now is rejected as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        // AudioService gets the loaded playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. Otherwise it returns the enum whose
     * name was last committed by setStatus from any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * EXPANDING counts in this check and also in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a PlaylistLoader, which does the actual writing. Because
            // this overwrites the loader field, onDestroy checks for the SAVING status so that it
            // does not cancel a save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the Playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction(BroadcastAction.PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, for broadcasts from this instance. commit() then writes the
     * value to disk synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the broadcast so receivers can tell which failure
     * occurred, such as ERROR_SAVING or CANCELLED_EXPANDING. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BroadcastAction.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a reference to the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, because during a save the loader is the
        // object writing the file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            // Cancel the PlaylistLoader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel the PlaylistExpander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING at once, so isLoadingOrExpanding is already true while the file is
            // being read.
            if (Action.LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                if (filename == null || "".equals(filename)) {
                    // Missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Discard Playlists older than 24 hours
                    long maxAgeMilliseconds = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel can show up in three places: the service flag, the loader's own
                    // state, or a leftover expander from an earlier EXPAND in this instance. Any
                    // one of them turns the outcome into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the Playlist has been loaded
                            if (playlist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BroadcastAction.PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared one, which later EXPAND
                                // and SAVE requests operate on.
                                sharedPlaylist = playlist;
                                successIntent.putExtra(Extra.FILENAME, filename);
                                successIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                        } else {
                            // Broadcast that the Playlist has not been loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(Extra.STATUS, status.name());
                            notLoadedIntent.putExtra(Extra.FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist was last loaded, expanded or set through
                // setSharedPlaylist. The playlist is not passed in the intent.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = ((playlist != null) ? playlist.id : null);
                // Each resource id defaults to 0 when its extra is missing, and that 0 is passed
                // straight to getStringArray below.
                int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Saving after expansion needs both the flag and a filename that is not the empty
                // string. savePlaylist still rejects a null filename.
                boolean savePlaylistAfterExpanding = (intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) && !"".equals(filename));
                if (cancelled) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ((playlist != null) ? playlist.id : null));
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander starts from the source playlist's id and name. The
                        // lines below copy its description, link, image URL and category, so the
                        // built playlist keeps that metadata alongside the added tracks.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Expander cancellation is checked before the null result. A cancel during
                // addTracks is therefore reported as CANCELLED_EXPANDING, not as ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Pass the expanded Playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast that the Playlist has been expanded
                    if (expandedPlaylist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BroadcastAction.PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version.
                        sharedPlaylist = expandedPlaylist;
                        successIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                    // Optionally save Playlist after expanding
                    if (savePlaylistAfterExpanding) {
                        // The save runs only after PLAYLIST_EXPANDED has been broadcast, so
                        // receivers then get PLAYLIST_SAVED or an ERROR_SAVING broadcast as a
                        // second notice.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (Action.SAVE.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // The shared playlist is saved. If none exists, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (Action.CANCEL.equals(action)) {
                // Nothing to do here: cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a load
        // or expand that the worker thread is currently running. The volatile fields make the
        // change visible to that thread.
        if (intent != null && Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Member the screen calls, over readStatus
    static PlaylistStatus getStatus(ContextWrapper context) {
        return readStatus(context);
    }
}

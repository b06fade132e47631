/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and checks its age, an expand builds a fuller playlist from four
 * string-array resources with Playlist.PlaylistExpander, and a save writes a playlist back through
 * a loader. Each step records its status both in a field and in SharedPreferences, so the static
 * query helpers work from any context without a service instance. A load or expand result is kept
 * in the static currentPlaylist, which a later expand or save reads, so those need a prior load or
 * setCurrentPlaylist. Cancel intents act at once in onStartCommand instead of waiting in the
 * queue.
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

public class Radio73395_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio73395_PlaylistManager() {
        super("Radio73395_PlaylistManager");
    }
    
    /**
     * Builds an explicit load intent with a max age of 0, which loadPlaylist treats as any age, so
     * a file is never rejected as stale; an intent without the extra falls back to one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String fileToLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio73395_PlaylistManager.class);
        intent.putExtra(Radio73395_PlaylistManager.EXTRA_FILENAME, fileToLoad);
        intent.putExtra(Radio73395_PlaylistManager.EXTRA_MAXAGE_MILLISECONDS, 0L);
        return intent;
    }

    // Indicates whether or not the playlist in the current intent has been cancelled
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcasts read this field to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the most recent load or save so the main thread can mark it cancelled;
     * it is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the expander from the most recent expand job, kept so onStartCommand and onDestroy can
     * cancel it while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate before any intent is handled, so every broadcast helper can rely on it being
     * non-null.
     */
    private LocalBroadcastManager broadcastManager;

    // Keep a static reference to the current playlist
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is being used to write a file, so it is left
        // untouched; otherwise a pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAXAGE_MILLISECONDS, MILLISECONDS_IN_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancellation sources diverts the result: the flag set by
                    // onStartCommand, the loader's own state, or the expander's state.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // If loaded, send out a broadcast.
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader; with a null filename
                    // broadcastError omits the filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            // Begin Expanding
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through the job.
                final Playlist nonExpandedPlaylist = currentPlaylist;
                if (nonExpandedPlaylist != null) {
                    final String nonExpandedPlaylistId = nonExpandedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra leaves 0, which Resources.getStringArray rejects by throwing
                    // Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename with the flag
                    // set passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag stays true once a cancel arrived, so an expand queued after a
                    // cancel ends here without touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                        return;
                    } else {
                        if (nonExpandedPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's id and name and
                                // copies its description, author, image and category, so only the
                                // track list differs after expanding.
                                expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(fileResId);
                                    final String[] titles = res.getStringArray(titleResId);
                                    final String[] descriptions = res.getStringArray(descrResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    expander.description = nonExpandedPlaylist.description;
                                    expander.author = nonExpandedPlaylist.author;
                                    expander.imageUrl = nonExpandedPlaylist.imageUrl;
                                    expander.category = nonExpandedPlaylist.category;
                                    // The four arrays are passed in the same order as their
                                    // resource ids, and the chained build turns the expander into
                                    // the new playlist.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel that lands during addTracks or build leaves the expander cancelled;
                    // the built playlist is then discarded and not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the broadcast goes out
                        // and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, nonExpandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist validates it and sets SAVING
                // again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // no-op
            }
        }
    }
    
    /** 
     * Called each time the service is started. 
     * A cancel request is handled here at once, instead of waiting in the worker queue.
     */ 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a running load or expand is flagged
        // while the worker is still busy; the intent is still passed to super and later reaches
        // the no-op branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
    * Load the playlist from a file. Returns null (status STALE) if maxAge is positive
    * and the file is older than maxAge milliseconds.
    * @param fileToLoad name of the file to load
    * @param maxAge maximum age in milliseconds, or 0 for any age
    * @return the loaded playlist, or null
    */
    private Playlist loadPlaylist(String fileToLoad, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileToLoad);
                // A cancelled or failed load sets no status here, so status stays LOADING and null
                // is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastModified = loader.timestamp;
                    final long age = now - lastModified;
                    // && binds tighter than ||, so the test is maxAge <= 0, or an age within
                    // 0..maxAge. Example: maxAge 86,400,000 and a file written two days ago gives
                    // age 172,800,000, which fails and sets STALE; a timestamp in the future gives
                    // a negative age, which also counts as stale.
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Save the playlist to a file.
     * @param playlist the playlist to save
     * @param filenameToSave name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filenameToSave) {
        
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING before any
        // loader is made.
        if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        boolean isSaved = false;
        // The saving loader replaces the load loader in the shared field, so a cancel or onDestroy
        // during the save acts on this one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // isSaved turns true only when save returns without throwing; an IOException
                // leaves it false and leads to ERROR_SAVING.
                loader.save(this, filenameToSave);
                isSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isSaved) {
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filenameToSave);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /** Returns the current PlaylistManager status from the specified context. */
    static PlaylistStatus getStatus (ContextWrapper context) {
        // Reads the status persisted by setStatus; PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = 
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     *  Is a catalog currently being expanded? 
     *  Note: the context can be any activity or service context. Use a "live"
     *  object if you need to call this method repeatedly, such as from a 
     *  running activity. 
     */ 
    static boolean isExpanding (ContextWrapper context) {
        // Reflects only the last persisted status, so a service that stopped mid-expand still
        // reads as expanding.
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }

    /** Is a catalog currently being loaded or expanded? */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus (context);
        // True for either of the two in-progress states of a load or an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Is a catalog currently being saved or expanded? */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus (context);
        // True while a save or an expand is in progress; a load in progress does not count.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        // Action and broadcast names are built from this prefix, but the EXTRA_ keys are separate
        // literals, so receivers should use the constants rather than the prefix.
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73395" + ".PlaylistManager.";
    }
    
    // Actions from UI to service
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Extras used with actions
    public static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAXAGE_MILLISECONDS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
    
    // Broadcast actions from service to other components
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Use to save and restore last status
    private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager";
    /**
     * The single key in the preferences file, holding a PlaylistStatus name.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Lets another component seed the playlist that the next expand or save will use, with no load
     * needed.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit rather than apply so the status is on disk before the next step; blocking is
     * acceptable on the worker thread, where most calls happen.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * 86,400,000 fits in an int, so the int product does not overflow before widening to long.
     */
    private static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Sends the current status field, so each caller sets the status first; null filename or id
     * leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the last loaded or expanded playlist, or whatever setCurrentPlaylist stored, and may
     * be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Members the screen calls, over createLoadIntent and getActionPrefix
    static Intent getLoadIntent(Context context, String filename) {
        // Same intent as createLoadIntent, including its max age of 0.
        return createLoadIntent(context, filename);
    }

    public static String getPrefix() {
        // Returns the same prefix that the action and broadcast names are built from.
        return getActionPrefix();
    }
}

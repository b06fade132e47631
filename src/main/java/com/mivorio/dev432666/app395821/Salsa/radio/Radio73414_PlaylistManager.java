/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a PlaylistStatus that is persisted
 * to shared preferences, so the static isLoading, isExpanding and isSaving queries can read it
 * from any context. A load reads a file through Playlist.PlaylistLoader and, if it is not stale,
 * becomes the static lastPlaylist. An expand builds a new playlist from lastPlaylist plus four
 * string-array resources and may then save it, while a save writes lastPlaylist to a file.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread checks.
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
 * An IntentService to manage loading, expanding and saving of audio playlists.
 */
public class Radio73414_PlaylistManager extends IntentService {

    /**
     * The prefix for all PlaylistManager intent actions and broadcasts.
     */
    public static String getPrefix() {
        // Every action and broadcast name is built from this prefix, while the extra keys and the
        // preferences file name use their own fixed strings.
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.";
    }

    /**
     * These actions are dispatched in onHandleIntent, except ACTION_CANCEL, which is only acted on
     * in onStartCommand.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered inside this app's
     * process get them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * ERROR carries EXTRA_STATUS with the PlaylistStatus name of the failure, plus the filename or
     * playlist id when they are known.
     */
    public static final String ERROR = getPrefix() + "broadcast.ERROR";

    // File to read/write playlist to/from
    public static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";

    // In the case of expanding, also add the ids of the arrays
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // In the case of loading, also add a max age
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // In the case of expanding and saving, also add whether the expanded playlist should be saved
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, which can be turned back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
    /**
     * Holds the Playlist.id of the playlist that was loaded or expanded, or whose expansion
     * failed.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Equals 86,400,000 ms, and is used only when a load intent has no EXTRA_MAX_AGE_MILLISECS
     * extra at all.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // one day

    /**
     * These are volatile because onStartCommand and onDestroy change them on the main thread while
     * onHandleIntent uses them on the worker thread. Each load or save replaces loader, and each
     * expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset in this class, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Broadcast manager used for any broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The last attempt to load or expand an audio playlist
    private static Playlist lastPlaylist = null;

    /**
     * Mirrors the persisted value for this instance only; the static queries use readStatus
     * instead, because they have no service instance to read from.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is used for the IntentService worker thread.
     */
    public Radio73414_PlaylistManager() {
        super("Radio73414_PlaylistManager");
    }

    // Return an Intent to load an audio playlist
    static Intent createLoadIntent(Context context, String filename) {

        // This is an explicit intent, so it is delivered to this service's onStartCommand and then
        // queued for onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio73414_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the check for a stale playlist file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Load an audio playlist
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null unless the file loads without being cancelled or failing and also passes the
        // age check.
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled or fails without throwing, no status is set here and
                // null is returned, so the caller's LOADING status is left in place.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future, giving a negative age, also counts as stale. For
                    // example, with the one-day default, a file saved 90,000,000 ms before now
                    // gives age 90,000,000 > 86,400,000, so STALE is set and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    // Read the last status stored by this service
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one used in setStatus.
        final SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Set the last playlist loaded or expanded
    static void setLastPlaylist(Playlist p) {
        // Replaces the static playlist that later ACTION_EXPAND and ACTION_SAVE requests operate
        // on, and this playlist is shared by every instance of the service.
        lastPlaylist = p;
    }

    // Save a playlist
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
        // the end of the method.
        if (p == null || filename == null || "".equals(filename)) {
            // Error
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The given playlist is wrapped in a new loader that replaces any loader left from an
            // earlier load, so onDestroy and ACTION_CANCEL now see this one.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without throwing an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps the success path from reaching the error status and the
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If we get here then there was an error saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The ERROR broadcast carries ERROR_SAVING because setStatus ran just before it, and the
        // filename may be null here.
        broadcastError(filename, null);
    }

    // Update the status (and save in preferences)
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first, then the name is written with commit, which writes
        // synchronously, so a later readStatus sees the new value.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Broadcast an ERROR
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is whatever status was set last, which is why every caller calls setStatus
        // right before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Return the most recent playlist
    static Playlist getLastPlaylist() {
        // Returns null until a load or expand succeeds or setLastPlaylist is called.
        return lastPlaylist;
    }

    // Return true if an expand operation is currently in progress
    static boolean isExpanding(ContextWrapper context) {
        // Reflects only the last persisted status, that is, what the most recent setStatus wrote,
        // not whether the worker thread is busy right now.
        final PlaylistStatus status = readStatus(context);
        // Note: If an expansion operation is ongoing, then the loading status will have been
        //       overridden
        return status == PlaylistStatus.EXPANDING;
    }

    // Return true is a load or expand operation is currently in progress
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading too. For example, a stored EXPANDING makes isLoading,
        // isExpanding and isSaving all return true.
        final PlaylistStatus status = readStatus(context);
        // Note: If an expansion operation is ongoing, then the loading status will have been
        //       overridden
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Return true is save or expand operation is currently in progress
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Note: If an expand operation is ongoing, then the saving status will have been
        //       overridden
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast path
        // relies on this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not
        // cancelled when the service is destroyed, while a load that is still running or pending
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check for null intent
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // This falls back to one day only when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Cancellation is checked after the load returns, because onStartCommand may
                    // set it while loading is running. The expander check also covers an expander
                    // left over from an earlier ACTION_EXPAND in this instance.
                    final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                    // Only broadcast IF user has not requested cancelling
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced only after a successful load, and that
                            // playlist is what a later ACTION_EXPAND or ACTION_SAVE works on.
                            lastPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Stale, missing, failed or unreadable files end up here, and EXTRA_STATUS
                        // tells which case it was, for example STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newP = null;
                // Read once into a local, so the rest of the request uses a single playlist even
                // if lastPlaylist is replaced meanwhile.
                final Playlist p = lastPlaylist;
                String id = null;
                // Without a last playlist, expansion fails with ERROR_EXPANDING and the ERROR
                // broadcast carries no playlist id.
                if (p != null) {
                    id = p.id;
                    // Each extra is the id of a string-array resource, and the four arrays are
                    // passed to addTracks in this same order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when EXTRA_SAVE_AFTER_EXPANDING is
                    // true.
                    final boolean save =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // Do not attempt to expand if service has been cancelled via intent
                    if (cancelled) {
                        // A cancel that arrived before expansion starts returns here without
                        // building anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The new playlist keeps the id and name of the last one, and its
                                // description, author, image URL and category are copied over
                                // before build.
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = p.description;
                                    expander.author = p.author;
                                    expander.imageUrl = p.imageUrl;
                                    expander.category = p.category;
                                    newP = expander.addTracks(files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Only broadcast results IF user did not request cancel
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newP != null) {
                        // On success the order is: status EXPANDED, AudioService notified,
                        // lastPlaylist replaced and PLAYLIST_EXPANDED sent, then the optional
                        // save, which moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newP);
                        if (newP != null) {
                            final Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = newP;
                            i.putExtra(EXTRA_PLAYLIST_ID, newP.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(newP, filename);
                        }
                    } else {
                        // Reached when no Resources object was available or when build returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again inside savePlaylist if its arguments are valid.
                // The save uses lastPlaylist, so it needs an earlier successful load, expand or
                // setLastPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the intent is queued for the
        // worker thread, so a cancel can reach a load or expand that is still in progress.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // told through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

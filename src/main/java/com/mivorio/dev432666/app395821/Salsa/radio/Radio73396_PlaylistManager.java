/*
 * Loads, expands and saves playlists as an IntentService, handling queued LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper. Results go out as local broadcasts, and error broadcasts carry the status last
 * written. The static currentPlaylist is replaced after a successful load or expansion, and EXPAND
 * and SAVE act on it. CANCEL is handled in onStartCommand on the main thread before queueing, so
 * it can mark a loader or expander that is already running.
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

public class Radio73396_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; the LOAD and EXPAND branches of onHandleIntent replace it only
     * when they produce a playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so once set every later LOAD or
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Radio73396_PlaylistManager() {
        super("Radio73396_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any file that loads is
     * accepted; without this extra, onHandleIntent defaults to 86,400,000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.LOAD",
                null, context, Radio73396_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null unless the loader finished without cancellation or failure and the data is
     * fresh; on success it also sets FRESH and notifies AudioService, and otherwise leaves STALE,
     * NOT_FOUND, ERROR_LOADING, or the caller's LOADING status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against when this call started
                // rather than when the load finished.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTimeMillis - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms old the age
                    // passes; a timestamp later than now gives a negative age and is treated as
                    // stale.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.";
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise saves through a loader wrapping the playlist and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        writeStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader field lets onStartCommand and onDestroy reach the saving
        // loader, though onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            
            // Send a broadcast message
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(msgIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is in place before
     * the next step of the handler runs and readStatus callers see it.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast's status comes from the field, so callers write the failing status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    static Playlist getCurrentPlaylist() {
        // Note: this can be null.
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || 
               PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status ||
               PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving.
        if (PlaylistStatus.SAVING != status) {
            // Only a loader that is still pending or running is marked cancelled; a finished one
            // is left as it is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled regardless of status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();

        // LOAD is marked before the filename is checked, so even a rejected request first shows as
        // loading.
        if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.LOAD".equals(action)) {
            writeStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
            // Falls back to 24 hours when the extra is absent; createLoadIntent always supplies 0.
            long maxAge = intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            
            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist tempPlaylist = loadPlaylist(filename, maxAge);
            
            // Checked after loading so a CANCEL that arrived mid-load wins over any playlist the
            // loader produced; the loader and expander fields may still hold objects left from
            // earlier intents.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Broadcast the loaded playlist's id, or that no playlist was loaded.
            if (tempPlaylist != null) {
                if (tempPlaylist != null) {
                    // Send a broadcast message
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = tempPlaylist;
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID",
                            tempPlaylist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            } else {
                // Send a broadcast message
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind, for example NOT_FOUND for a missing
                // file, STALE for old data, or LOADING if the loader was cancelled or failed
                // without throwing.
                msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", status.name());
                msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(msgIntent);
            }
        } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.EXPAND".equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);
            
            // EXPAND needs a playlist already set by a LOAD or by setCurrentPlaylist; without one
            // it fails at once with no id in the error.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = playlist.id;
            
            int fileResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionResId = intent.getIntExtra(
                    "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypeResId = intent.getIntExtra(
                    "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String newFile = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
            // True only when the extra is true and the filename is not empty; a null filename
            // passes this test and is rejected later by savePlaylist with ERROR_SAVING.
            boolean saveAfter = !"".equals(newFile) && intent.getBooleanExtra(
                    "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Cancelled before expanding.
            if (cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The four resource ids read above name string arrays that are passed together
                    // to addTracks; the new playlist keeps the id, name, description, repeat,
                    // shuffle and category of the current one.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] filesArray = res.getStringArray(fileResId);
                        String[] titlesArray = res.getStringArray(titleResId);
                        String[] descriptionsArray = res.getStringArray(descriptionResId);
                        String[] trackTypesArray = res.getStringArray(trackTypeResId);
                        expander.description = playlist.description;
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.category = playlist.category;
                        expandedPlaylist = 
                            expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // Cancelled while expanding.
            if (expander != null && expander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            // Broadcast the expanded playlist's id.
            if (expandedPlaylist != null) {
                // AudioService is notified before currentPlaylist is replaced and the
                // PLAYLIST_EXPANDED broadcast goes out.
                writeStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null) {
                    // Send a broadcast message
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                
                if (saveAfter) {
                    // savePlaylist writes SAVING and then SAVED or ERROR_SAVING, overwriting
                    // EXPANDED.
                    savePlaylist(expandedPlaylist, newFile);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist writes SAVING again, and a null current playlist ends as ERROR_SAVING.
            writeStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.CANCEL".equals(action)) {
            // At this point, the intent was already handled in onStartCommand.
        }
    }

    // This intent handling will be done regardless of if the service is currently
    // processing an intent stack.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy, which is why the flags
                // and fields it touches are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so onHandleIntent later receives it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

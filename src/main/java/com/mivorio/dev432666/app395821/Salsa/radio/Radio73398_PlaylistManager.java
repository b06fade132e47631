/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a saved playlist and rejects it if
 * it is older than the requested max age; EXPAND builds a fuller playlist from the current one
 * plus four string-array resources; SAVE writes the current playlist to a file. The static
 * currentPlaylist links these steps: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it, so EXPAND fails until it has been set. Each status change is stored in a volatile field
 * and committed to SharedPreferences, where the static status helpers read it. A CANCEL intent is
 * handled on the main thread and flags whatever loader or expander is running.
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

public class Radio73398_PlaylistManager
extends IntentService
{
    /**
     * Static, so every instance shares it; LOAD and EXPAND replace it only on success, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy reach into the loader and expander from the
     * main thread while onHandleIntent may still be using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status; setStatus also commits it to SharedPreferences, and
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio73398_PlaylistManager() {
        super("Radio73398_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means this intent is delivered only to this service, whatever
        // other receivers share the action name.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.LOAD", null, context, Radio73398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts the saved playlist regardless of its age
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Captures the clock before loading, so slow I/O does not add to the measured age. When the
     * loader is cancelled or fails, null is returned with no status change, so callers still see
     * LOADING. Worked example with the one-day default of 86400000: a timestamp 90000000 ms before
     * now gives age 90000000, more than the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader == null) return playlist;
        try {
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled()) return null;
            if (this.playlistLoader.hasFailed()) {
                return null;
            }
            long age = now - this.playlistLoader.timestamp;
            // A positive max age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist loaded = this.playlistLoader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
        }
        catch (FileNotFoundException fileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status from storage rather than from an instance, so any component can ask without
     * the service running. A stored value survives process restarts, so a run that never finished
     * can leave LOADING behind. valueOf throws IllegalArgumentException for a stored name that
     * matches no PlaylistStatus constant, so renaming a constant breaks values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
            return playlistStatus;
        }
        return playlistStatus;
    }

    /**
     * Action strings start with this prefix; the extra keys use a different prefix without the
     * Radio73398 part, so the two cannot be built from one constant.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to
     * ERROR_SAVING. Replacing playlistLoader matters to onDestroy, which leaves the loader alone
     * while the status is SAVING. An IOException falls through to the same error path, and the
     * error broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader playlistLoader = this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time any broadcast sent after this call is handled,
     * readStatus already returns the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always sent; filename and playlist id are added only when non-null, so
     * receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the stored status, so they answer as of the last setStatus call,
     * even from another process run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio73398_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio73398_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio73398_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every result path sends through this
        // broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a write already under way can finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
            // The one-day default, 86400000 ms, applies only when the extra is missing;
            // createLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !filename.equals("")) {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load, because CANCEL can arrive from the main
                // thread while it runs; a late cancel discards even a successfully loaded
                // playlist.
                boolean notCancelled = !this.cancelled
                        && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                        && (this.playlistExpander == null || !this.playlistExpander.isCancelled());
                if (notCancelled) {
                    // A null result can mean STALE, NOT_FOUND, ERROR_LOADING or, after a loader
                    // failure, still LOADING; the status name tells receivers which.
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast, so a receiver that reacts with EXPAND or SAVE
                    // finds the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot keeps one playlist for the whole expansion even if
            // setCurrentPlaylist replaces the static meanwhile.
            Playlist source = currentPlaylist;
            if (source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id must name a string-array resource; the default 0 names none, and
            // Resources.getStringArray throws NotFoundException for an id it cannot find.
            int filesResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                        // The expander copies the source's metadata, so the expanded playlist
                        // keeps its description, author, image and category, and only the tracks
                        // come from resources.
                        playlistExpander.description = source.description;
                        playlistExpander.author = source.author;
                        playlistExpander.imageUrl = source.imageUrl;
                        playlistExpander.category = source.category;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL that arrives during addTracks or build is caught here, before the result is
            // published.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // The status is committed before AudioService and receivers are told, so anything that
            // calls readStatus sees EXPANDED.
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                broadcast.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcaster.sendBroadcast(broadcast);
            }
            // The broadcast above goes out before the save starts, so receivers get the expanded
            // playlist even if saving later fails.
            if (!saveAfterExpanding) return;
            this.savePlaylist(expanded, filename);
            return;
        }
        if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it does not wait behind queued work
        if (intent != null && "com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This sets the flag that onHandleIntent checks both before and after its work, so the
            // current request ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, CANCEL included, is still passed to super so IntentService queues it;
        // CANCEL matches none of the actions in onHandleIntent, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Members the screen calls, over getActionPrefix and readStatus
    public static String getPrefix() {
        return getActionPrefix();
    }

    /**
     * Gives the same result as readStatus, UNKNOWN included when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        return readStatus(context);
    }
}

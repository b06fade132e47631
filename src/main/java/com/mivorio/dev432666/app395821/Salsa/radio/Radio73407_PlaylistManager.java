/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader and can reject it as stale when it is older than a maximum age. An
 * expansion builds a new playlist from the current one plus tracks listed in four string-array
 * resources, and can save the result afterwards. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query it through the static
 * helpers. Cancel intents are caught in onStartCommand on the main thread, where they flag the
 * loader and expander in use.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73407_PlaylistManager extends IntentService {
    /**
     * Serves as the prefix of every action and broadcast name, and also as the name of the shared
     * preferences file that holds the status.
     */
    private static final String PACKAGE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager";

    // Extras are keyed without the radio id
    private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Every broadcast goes through the LocalBroadcastManager, so only receivers in this process
     * get it, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    // Preference key under which the current status is stored
    private static final String STATUS = "STATUS";

    /**
     * Static, so getCurrentPlaylist reads it without a service instance. It is written after a
     * successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name to explain a failure.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by a cancel intent and never reset, so every later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

	public Radio73407_PlaylistManager() {
		super("Radio73407_PlaylistManager");
	}

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * accepted however old it is; without this extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio73407_PlaylistManager.class);
        intent.putExtra(Radio73407_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio73407_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh; otherwise it returns null and leaves
     * the reason in status. A cancelled or failed loader sets nothing here, so status stays at
     * LOADING. The loader is kept in the field so a cancel can reach it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or interrupted
                } else {
                    long playlistAgeMillis = now - loader.timestamp;

                    // A negative age means the timestamp lies in the future, and it also counts as
                    // stale. Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the result is STALE and null; with
                    // a max age of 0, any age passes.
                    if (maxAgeMillis > 0
                            && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the value stored by setStatus and returns UNKNOWN when nothing has been stored yet;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            ps = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ps;
    }

    /**
     * Receivers can match every action and broadcast name declared here by this prefix; the extra
     * keys use a different prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Any failure, including a null playlist or a null or empty filename, ends as ERROR_SAVING
     * with an error broadcast that carries the filename; a success sends PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio73407_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus elsewhere sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;

        SharedPreferences prefs =
                this.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, ps.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with whichever of the filename and playlist id is known; a
     * null one is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio73407_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio73407_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio73407_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expansion.
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);

     }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every outcome is sent through this broadcaster, so it must exist before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so the file write can finish;
        // the expander is cancelled whenever it is still pending or running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day is rejected as stale.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over the result, so even a playlist that loaded
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // status already set
                        Intent broadcast = new Intent();
                        // Here status holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or LOADING if the loader failed or was cancelled without throwing.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first; otherwise the request ends as
                // ERROR_EXPANDING and names neither file nor id.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null) {
                    // The id is kept so that error broadcasts can still name the source playlist.
                    String sourcePlaylistIdforError = sourcePlaylist.id;

                    // Get extras
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // A missing resource-id extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String source = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a source that is not the empty string; a null
                    // source passes this check, and savePlaylist then reports it as ERROR_SAVING.
                    boolean save = !"".equals(source) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // Expand playlist with tracks defined dynamically in resources
                        Resources resources = getResources();

                        // Expand playlist
                        if (sourcePlaylist != null && resources != null) {
                            // The expanded playlist keeps the source's id and name, and also takes
                            // its description, image URL, author and category.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);

                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Copy the source playlist metadata to the expander
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;

                                // The arrays go to addTracks in the order filenames, titles,
                                // descriptions, track types.
                                expandedPlaylist =
                                        expander.addTracks(filenames, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel that arrived during expansion wins over a built playlist, as it
                    // does in the load branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistIdforError);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, which becomes current only
                        // afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, source);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistIdforError);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null
                    );
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand, which is called before this method
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// IntentService queues intents until the current one finishes, so a cancel is acted on
			// here on the main thread, where it can flag the loader and expander the worker is
			// using.
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		
		// Every intent, including a cancel, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

    // Member the screen calls, over getActionPrefix
    public static String getPrefix() {
        return getActionPrefix();
    }
}

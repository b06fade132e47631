/*
 * Loads, expands and saves playlists on a background worker thread, and keeps callers informed
 * through local broadcasts and a status value. The status is held in a volatile field and also
 * written to a private SharedPreferences file, so the static getStatus helpers can read it without
 * a service instance. onHandleIntent dispatches on the intent action: load goes to loadPlaylist,
 * expand is done inline, and save goes to savePlaylist. Both load and expand replace a static
 * current playlist that callers share. Expansion works on that shared playlist, so a load or
 * setCurrentPlaylist must come first. Cancel requests are acted on in onStartCommand, so they take
 * effect while other work is still queued or running.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73411_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action names and the broadcast action names. Extras use EXTRA_PREFIX instead,
	 * so action and extra keys never share a prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file whose "STATUS" key is written by setStatus and read by
	 * getStatus.
	 */
	private static final String STATUS_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager";

	/**
	 * Set in onCreate, before any intent is handled; every result and error goes out through it as
	 * an in-process broadcast.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// A static reference to the current playlist, shared by all PlaylistManager instances and clients.
	private static Playlist currentPlaylist;

	// This member is needed in the onDestroy() method, so save a reference to the one instance of the
	// loader when it's created, rather than creating it locally in each method.
	private volatile Playlist.PlaylistLoader loader;

	// This member is needed in the onDestroy() method, so save a reference to the one instance of the
	// expander when it's created, rather than creating it locally in each method.
	private volatile Playlist.PlaylistExpander expander;

	// Has a cancel request been received?
	private volatile boolean cancelled;

	/**
	 * Latest status of this instance; onDestroy reads it, and broadcastError copies its name into
	 * the EXTRA_STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Reads the persisted status, so the answer still holds after the service is destroyed. Enum
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		// Just return the default: We don't know, since we have no playlist loaded.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistStatus = contextWrapper.getSharedPreferences(STATUS_FILENAME, android.content.Context.MODE_PRIVATE);
		if (playlistStatus != null && playlistStatus.contains("STATUS")) {
			result = PlaylistStatus.valueOf(playlistStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio73411_PlaylistManager() {
		// Names the worker thread that IntentService creates to run onHandleIntent one intent at a
		// time.
		super("Radio73411_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only cancel an unfinished loader, not an unfinished saver.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A finished loader is left alone; only a pending or running one is marked CANCELLED
			// by writing its state directly.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel an unfinished expander when the service is shut down.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Expanders are cancelled whatever the status is, unlike loaders.
				expander.cancel();
			}
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();

    		// Load a playlist from its definition file.
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

    			Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age defaults to one day when the extra is absent. buildLoadIntent
                // sends 0, which skips the age check in loadPlaylist.
                long expirationInterval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        		// A null or empty filename fails at once with ERROR_LOADING and no load attempt.
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
					// returns null in every case except FRESH.
					playlist = loadPlaylist(filename, expirationInterval);

                    // Don't broadcast the playlist loaded event if cancelled.
		            if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // A null result sends PLAYLIST_NOT_LOADED with the status left by
                        // loadPlaylist, so receivers can tell STALE from NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedEvent = new Intent();
                                playlistLoadedEvent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                playlistLoadedEvent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistLoadedEvent);
                            }
                        } else {
                            Intent playlistNotLoadedEvent = new Intent();
                            playlistNotLoadedEvent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedEvent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedEvent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(playlistNotLoadedEvent);
                        }
                    } else {
			            // This branch is taken when the cancelled flag or a cancelled loader or
			            // expander is seen after loading.
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
		            }
        		}
        	} else

    		// Expand the playlist directory/file wildcards into the final list of files to play.
    		if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

    			// Stays null unless expansion completes, which selects the ERROR_EXPANDING branch
    			// further down.
    			Playlist result = null;

    			Playlist playlist = currentPlaylist;
    			if (playlist != null) {
    				String playlistId = playlist.id;
		            // A missing extra gives id 0, which is not a valid resource ID, so
		            // getStringArray on it throws Resources.NotFoundException.
		            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            boolean savePlaylist;
                    // "".equals(null) is false, so a null filename with the save flag set still
                    // tries to save, and savePlaylist then reports ERROR_SAVING. An empty filename
                    // turns the save off.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // No filename is not an error condition unless the save flag itself is set.
                    savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work, so a cancel received while the intent was queued
                    // skips expansion entirely.
                    if (cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
    			    } else if (playlist != null) {
    				    Resources resources = getResources();
    				    if (resources != null) {
    				        // Kept in the field so onStartCommand and onDestroy can cancel it from
    				        // another thread while addTracks runs.
    				        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
    				            // The four resource arrays go to addTracks in the order files,
    				            // titles, descriptions, track types.
    				            String[] filenames = resources.getStringArray(filesResourceId);
    				            String[] titles = resources.getStringArray(titlesResourceId);
    				            String[] descriptions = resources.getStringArray(descriptionsResourceId);
    				            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
    				            // Playback settings and metadata are copied from the loaded
    				            // playlist so the expanded one keeps them.
    				            expander.shuffleMode = playlist.shuffleMode;
		                        expander.description = playlist.description;
		                        expander.repeatMode = playlist.repeatMode;
                                expander.author = playlist.author;
                                result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				            }
    				    }
    			    }

                    // Don't broadcast the playlist expanded event if cancelled.
		            if (expander != null && expander.isCancelled()) {
				        // Checked after build, since a cancel can arrive while expansion is in
				        // progress; a cancelled run is never broadcast as expanded.
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
			        } else if (result != null) {
				        // Status is set before AudioService and receivers are told, so a getStatus
				        // call made from their handlers already reads EXPANDED.
				        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent playlistExpandedEvent = new Intent();
                            playlistExpandedEvent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            playlistExpandedEvent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(playlistExpandedEvent);
                        }
		                // Saving runs after the broadcast and moves the status on to SAVING and
		                // then SAVED or ERROR_SAVING.
		                if (savePlaylist) {
                            savePlaylist(result, filename);
		                }
			        } else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
			        }
    			} else {
    				// There is no current playlist to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
    			}
    		} else

    		// Save a playlist to its definition file.
    		if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
    		} else

    		// Cancelling is handled in onStartCommand().
    		if (ACTION_CANCEL.equals(action)) {
    		}

    	}
    }

	/**
	 * Returns a playlist only when it loaded, was not cancelled or failed, and is young enough. A
	 * cancelled or failed load returns null and leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expirationInterval) {
		Playlist result = null;

		// This member is needed in the onDestroy() method, so save a reference to the one instance of the
		// loader when it's created, rather than creating it locally in each method.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request. With a one-day interval (86,400,000 ms) and a timestamp two hours
				// earlier, age is 7,200,000 and the playlist is FRESH. A timestamp later than the
				// start gives a negative age, which counts as STALE.
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
	    			if (!loader.hasFailed()) {
	    	        	long age = before - loader.timestamp;
	    		        if (expirationInterval <= 0 || (age >= 0 && age <= expirationInterval)) {
	        				result = loader.getPlaylist(this);
	        				setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
	    		        } else {
	            	        setStatus(PlaylistStatus.STALE);
	                    }
	    			}
        		}
			} catch (FileNotFoundException e) {
	    		// Caught before IOException because FileNotFoundException is a subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
        		e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it saves
     * through a loader built from the playlist and broadcasts PLAYLIST_SAVED, or ERROR_SAVING if
     * an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// This member is needed in the onDestroy() method, so save a reference to the one instance of the
			// loader when it's created, rather than creating it locally in each method.
			loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedEvent = new Intent();
                    playlistSavedEvent.setAction(ACTION_PLAYLIST_SAVED);
                    playlistSavedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedEvent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistSavedEvent);
				} catch (IOException e) {
            		e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
    			}
    		}
	    }
	}

	/**
	 * Request actions accepted by onHandleIntent and onStartCommand.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcaster.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by requests and broadcasts; EXTRA_STATUS holds a PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds an explicit load request. A max age of 0 makes loadPlaylist accept the file however
	 * old it is.
	 */
	static Intent buildLoadIntent(android.content.Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio73411_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
     * immediately rather than waiting behind earlier requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so every later load or expand handled by this same
                // instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending loader or
                // expander again.
                stopSelf();
            }
        }

        // The cancel intent is still queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and persists the name with a synchronous commit, so getStatus callers see
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistStatus = getSharedPreferences(STATUS_FILENAME, android.content.Context.MODE_PRIVATE);
        if (playlistStatus != null) {
            SharedPreferences.Editor editor = playlistStatus.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name; callers set the status first so receivers get the reason.
     * Filename and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorEvent = new Intent();
        errorEvent.setAction(ACTION_ERROR);
        errorEvent.addCategory(Intent.CATEGORY_DEFAULT);
        errorEvent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorEvent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorEvent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorEvent);
    }
}

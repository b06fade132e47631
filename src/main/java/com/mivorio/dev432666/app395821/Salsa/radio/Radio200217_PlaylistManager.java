/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every load, expand or save request records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. The static currentPlaylist is the shared hand-off: a
 * successful load or expand replaces it, expand reads its metadata, and save writes it out. Cancel
 * intents are intercepted in onStartCommand on the main thread, which flags the running loader or
 * expander so the worker sees it when it checks after loading or building.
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

public class Radio200217_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// cmd to cancel the action
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    // Extra data keys
    private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file name is ACTION_PREFIX minus its trailing dot, e.g. a prefix ending
     * "PlaylistManager." gives a name ending "PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Mirrors the last status this instance set; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * it is only ever set to true, so once a cancel arrives, later load and expand requests
	 * handled by the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the current worker objects so onStartCommand and onDestroy, running on the main thread,
	 * can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

    public Radio200217_PlaylistManager() {
        super("Radio200217_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the 24-hour
     * default applied when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio200217_PlaylistManager.class);
        // data
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns UNKNOWN when the key was never written; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
			String statusName = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * These three helpers read the persisted status rather than a service field, so they work from
	 * any component with a context, whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
	 * Returns the playlist only when it is found, not failed, not cancelled and young enough;
	 * otherwise returns null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or
	 * the caller's LOADING if the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
                // The clock is read before loading, so age is measured from the request, not from
                // when reading finished.
                long now = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // A non-positive limit accepts any age; otherwise age must lie in 0..max, e.g.
                    // with max 86,400,000 a file stamped 3,600,000 ms ago is fresh, one stamped
                    // 90,000,000 ms ago is stale, and a timestamp later than now gives a negative
                    // age and is also stale.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces currentPlaylist and
                        // sends the loaded broadcast.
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
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
	 * status goes SAVING then SAVED, or ERROR_SAVING if writing throws, and either broadcast
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename )) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
	        setStatus(PlaylistStatus.SAVING);
	        Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader(playlist);
	        // Stored in the shared field so onDestroy can see it, though onDestroy leaves it alone
	        // while status is SAVING.
	        loader = newLoader;
	        if (loader != null) {
		        try {
			        loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
		        	// Send broadcast
		    		Intent intent = new Intent();
		    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		intent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(intent);
			    } catch (IOException e) {
			        e.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
			    }
		    }
		}
	}

    /**
     * commit() writes synchronously, so once this returns, readStatus in any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

	/**
	 * Creates and broadcasts an error broadcast Intent
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(newIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path needs it and no intent is handled before
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on teardown unless a save is in
        // progress, so a write is not flagged as cancelled; the expander is cancelled whenever it
        // is running or pending.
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
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	        	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel flag, a cancelled loader, or a cancelled expander all count as a
                    // cancelled load. Each is reported as an error, not as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
	                    // Covers stale, missing, unreadable and silently failed loads;
	                    // EXTRA_STATUS tells receivers which one.
	                    if (playlist == null) {
		                    // Not loaded or no longer fresh, so send broadcast
		                    Intent newIntent = new Intent();
		                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    newIntent.putExtra(EXTRA_STATUS, status.name());
		                    newIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcaster.sendBroadcast(newIntent);
		                } else if (playlist != null) {
		                    Intent newIntent = new Intent();
		                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // currentPlaylist is replaced before the broadcast goes out, so
		                    // receivers that call getCurrentPlaylist see the new playlist.
		                    currentPlaylist = playlist;
		                    newIntent.putExtra(EXTRA_FILENAME, filename);
		                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(newIntent);
	                    }
	                }
			        return;
	        	} else {
	        		// No file to load
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
	        	// The expansion keeps the current playlist's id, name, folder, link, category and
	        	// description and takes its tracks from four string-array resources named by id in
	        	// the extras; absent id extras default to 0.
	        	Playlist metaTagsOnlyPlaylist = currentPlaylist;
	        	String playlistId = null;
	        	if (metaTagsOnlyPlaylist != null) {
		        	playlistId = metaTagsOnlyPlaylist.id;
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename still passes the empty-string test, so save can be true;
		        	// savePlaylist then reports ERROR_SAVING instead of writing.
		        	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, metaTagsOnlyPlaylist.id);
			    		return;
			    	} else {
				        if (metaTagsOnlyPlaylist != null) {
			        		Resources resources = getResources();
			        		if (resources != null) {
				        		expander = new Playlist.PlaylistExpander(metaTagsOnlyPlaylist.id, metaTagsOnlyPlaylist.name);
				        		if (expander != null) {
				        			String[] filenames = resources.getStringArray(filesResId);
				        			String[] titles = resources.getStringArray(titlesResId);
				        			String[] descriptions = resources.getStringArray(descriptionsResId);
				        			String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = metaTagsOnlyPlaylist.folder;
									expander.link = metaTagsOnlyPlaylist.link;
									expander.category = metaTagsOnlyPlaylist.category;
									expander.description = metaTagsOnlyPlaylist.description;
					        		playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				        		}
			        		}
			        	}
			    	}
	                // A cancel that arrives during the build wins over a built playlist, which is
	                // then dropped.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist, before currentPlaylist is
	                    // replaced by it.
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
		                    Intent newIntent = new Intent();
		                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(newIntent);
	                    }
	                    // Saving happens after the expanded broadcast, so status moves from
	                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	                    if (save) {
	        	    		savePlaylist(playlist, filename);
	        	    	}
	                } else {
		             	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		    	broadcastError(null, playlistId);
	                }
	                return;
	        	} else {
	        		// No playlist to expand
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	    			return;
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; savePlaylist repeats the SAVING
                // status, or switches to ERROR_SAVING when there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	            // no action
	            // See onStartCommand below
	        }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Terminate the IntentService
                stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued; if it reaches onHandleIntent it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}

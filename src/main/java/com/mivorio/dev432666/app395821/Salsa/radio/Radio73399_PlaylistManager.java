/*
 * An IntentService that loads, expands and saves Playlist objects on its worker thread and reports
 * each outcome through in-app local broadcasts. LOAD reads a file through a PlaylistLoader and, if
 * the file is recent enough, stores the result in the static sharedPlaylist. EXPAND builds a new
 * playlist from four string-array resources with a PlaylistExpander, keeping the shared playlist's
 * metadata, and then replaces the shared playlist. SAVE writes the shared playlist to a file, so
 * EXPAND and SAVE need a prior LOAD or setSharedPlaylist. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, where readStatus and the is-helpers poll it. A
 * CANCEL is caught in onStartCommand on the main thread while onHandleIntent may still be working.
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
 * A service that can load, expand and save playlists.
 */
public class Radio73399_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND fill it, and EXPAND and SAVE
	 * take their input from it.
	 */
	private static Playlist sharedPlaylist;
	
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only when a CANCEL intent arrives; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields rather than locals so onStartCommand and onDestroy can flag work in progress
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    public Radio73399_PlaylistManager() {
        super("Radio73399_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// the expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if(intent == null) return;
		
		final String action = intent.getAction();
        
        if(LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day: 24*60*60*1000 = 86,400,000 ms. createLoadIntent
            // passes 0, which turns off the age check in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

            if(filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // A CANCEL handled in onStartCommand while loadPlaylist ran is reported here as
            // CANCELLED_LOADING, and any loaded result is dropped.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            if(playlist != null) {
	           	Intent loadedIntent = new Intent();
	           	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	           	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	           	// Stored before the broadcast goes out, so receivers of PLAYLIST_LOADED can fetch
	           	// the playlist with getSharedPlaylist; only its id travels in the intent.
	           	sharedPlaylist = playlist;
	           	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	           	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	           	broadcastManager.sendBroadcast(loadedIntent);
            } else {
            	Intent notLoadedIntent = new Intent();
            	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            	// ERROR_LOADING, so receivers can tell why nothing loaded.
            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if(EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist unexpandedPlaylist;
        	Playlist expandedPlaylist;
        	
        	// Without a prior LOAD or setSharedPlaylist there is nothing to expand, and the
        	// request ends with ERROR_EXPANDING.
        	if((unexpandedPlaylist = sharedPlaylist) == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        	return;
	        }

        	final String playlistId = unexpandedPlaylist.id;
            expandedPlaylist = null;
            
        	// All four ids must name string-array resources: the default 0 names no resource, and
        	// getStringArray then throws Resources.NotFoundException.
        	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving needs the flag and a filename other than the empty string; a null filename
        	// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources resources;

            // Checked before the resource arrays are read, so a CANCEL that arrived meanwhile
            // skips the expansion work entirely.
            if(cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, unexpandedPlaylist.id);
            	return;
            } else if(unexpandedPlaylist == null) {
            } else if((resources = getResources()) == null) {
            } else if((expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name)) == null) {
            } else {
            	String[] fileArray = resources.getStringArray(filesId);
            	String[] titleArray = resources.getStringArray(titlesId);
            	String[] descriptionArray = resources.getStringArray(descriptionsId);
            	String[] trackTypeArray = resources.getStringArray(trackTypesId);
            		
            	// The new playlist keeps the shared playlist's id, name, shuffle and repeat modes,
            	// description and author; only its tracks come from the resources.
            	expander.shuffleMode = unexpandedPlaylist.shuffleMode;
            	expander.repeatMode = unexpandedPlaylist.repeatMode;
            	expander.description = unexpandedPlaylist.description;
            	expander.author = unexpandedPlaylist.author;
            	
            	expandedPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
            }

        	// onStartCommand may cancel the expander during addTracks or build; the result is then
        	// discarded and the shared playlist stays unexpanded.
        	if(expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }

            if(expandedPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, before sharedPlaylist is replaced below.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if(expandedPlaylist != null) {
	           		Intent expandedIntent = new Intent();
	           		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	           		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	           		// From here on, SAVE and any later EXPAND act on the expanded playlist.
	           		sharedPlaylist = expandedPlaylist;
	            	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	           		broadcastManager.sendBroadcast(expandedIntent);
	            }

				// Runs on the same worker thread after the broadcast, so the status moves from
				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	           	broadcastError(null, playlistId);
            }
        } else if(SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(sharedPlaylist, filename);
        } else if(CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
		// reach work that is already running instead of waiting behind it; the intent still goes
		// to super and reaches onHandleIntent, which ignores it.
		if(intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			// stopSelf leads to onDestroy, where the IntentService quits its worker looper, so
			// intents still waiting in the queue are not handled.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(LOAD, null, context, Radio73399_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 accepts a stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error; staleness,
	 * a missing file and I/O errors set their own status, while a cancelled or failed loader
	 * leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    	Playlist playlist;

    	if((loader = new Playlist.PlaylistLoader()) == null) {
    		playlist = null;
    	} else try {
	    	final long beforeLoadTime = System.currentTimeMillis();
	    	
	    	loader.load(this, playlistFilename);

		    if(loader.isCancelled() || loader.hasFailed()) {
		    	playlist = null;
		    } else {
                // Age is measured from just before the load. If the file's timestamp is 90,000,000
                // ms old and the limit is 86,400,000, the playlist is STALE; a negative age,
                // meaning a timestamp after the load began, is also treated as stale.
                final long playlistAge = beforeLoadTime - loader.timestamp;
                
		    	if(maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
		    		setStatus(PlaylistStatus.STALE);
			    	return null;
		    	}

		    	playlist = loader.getPlaylist(this);
		    	
            	setStatus(PlaylistStatus.FRESH);
            	
            	// AudioService gets the playlist on the worker thread, before onHandleIntent
            	// stores it and broadcasts PLAYLIST_LOADED.
            	AudioService.onPlaylistLoaded(playlist);
		    }
    	} catch(FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    		playlist = null;
    	} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		playlist = null;
		}
    	
    	return playlist;
	}

	/**
	 * The wrapping loader is kept in the field, and since the status is SAVING at that point,
	 * onDestroy does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);

        	if((loader = new Playlist.PlaylistLoader(playlist)) == null) return;
        	
	    	try {
				loader.save(this, filename);
				
            	setStatus(PlaylistStatus.SAVED);
            	
            	Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
			}
    	}
	}
	
	/**
	 * commit writes synchronously, so once setStatus returns, readStatus in any other component
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor sharedPreferencesEditor;
		
		status = newStatus;

		if((sharedPreferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)) == null) return;
		
		if((sharedPreferencesEditor = sharedPreferences.edit()) == null) return;

		sharedPreferencesEditor.putString(STATUS, newStatus.name());
		sharedPreferencesEditor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
       	Intent intent = new Intent();
       	intent.setAction(BROADCAST_ERROR);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	// The status sent is the one the caller has just set; the filename and playlist id are
       	// added only when they are not null.
       	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;

		// Falls back to UNKNOWN when no status has ever been stored, for example before the first
		// request.
		if((sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)) != null && sharedPreferences.contains(STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Actions and broadcasts use this prefix, extras use EXTRA_PREFIX, and the preference file is
	 * named after this prefix too.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFERENCE_FILE_NAME = ACTION_PREFIX;
	private static final String STATUS = "STATUS";

	// Member the screen calls, over getActionPrefix
	public static String getPrefix() {
		return getActionPrefix();
	}
}

/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * by local broadcast. Callers build intents that carry an action and extras, and onHandleIntent
 * handles them one at a time on a worker thread. Each step moves a status through setStatus, which
 * also writes it to shared preferences so the static helpers such as isLoading can read it from
 * any context. A loaded or expanded playlist becomes the static currentPlaylist, which the expand
 * and save actions then read. A cancel intent is caught in onStartCommand on the calling thread
 * and flags the running loader or expander.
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

public class Radio85202_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist shared by every instance and by the static accessors; it is set after
	 * a successful load or expand and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	private static final String parameterPrefix = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";	
	
	/**
	 * Action and broadcast names are built from getActionPrefix(), while the extras below use
	 * parameterPrefix instead.
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = parameterPrefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = parameterPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = parameterPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = parameterPrefix + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = parameterPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = parameterPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = parameterPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = parameterPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = parameterPrefix + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager";
	/**
	 * Used only when a load intent has no max-age extra; 1000*60*60*24 = 86,400,000 ms stays
	 * within int range before being widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;		// 1 day
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrored to preferences by setStatus and sent in error and not-loaded broadcasts. These
	 * fields are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;		
	/**
	 * Set by a cancel intent and checked by the load and expand branches; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
		
    public Radio85202_PlaylistManager() {
        super("Radio85202_PlaylistManager");
    }

    public void onCreate()
    {   
    	super.onCreate();
    	// Obtained once here because every broadcast helper sends through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
    	// A running save also sits in the loader field, so loading is only cancelled when the
    	// status is not SAVING, which leaves a save's loader untouched.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel loading    			
    	}    		
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();						// cancel expanding    			
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with earlier work. The cancel intent is still passed to super
     * and queued, but onHandleIntent matches no action for it and does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
	    		if (loader != null)	{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel loading
	    		}
				if (expander != null) {	// cancel expanding		
	    			expander.cancel();						
	    		}
				stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handles each queued intent in turn on the worker thread; each branch sets a starting status,
     * does its work and reports the outcome through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {		
	        final String action = intent.getAction();	        
	        
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// createLoadIntent sends 0, which loadPlaylist treats as no age limit; a missing
	        	// extra falls back to one day.
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);	        		
	        		return;
	        	}
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        	// A cancel can arrive while the loader is running, so the result is dropped if any
	        	// cancel flag is set, including one left on an expander from an earlier expand.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);	        		
	        	} else {
	        		if (playlist != null)
	        			broadcastPlaylistLoaded(filename, playlist);
	        		else {
	        			// Reached when loadPlaylist returned null without a cancel, so this.status
	        			// tells receivers the reason, for example STALE when the file was older
	        			// than the max age. The local Intent named status shadows the field, hence
	        			// this.status.
	        			Intent status = new Intent();
		        		status.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		status.addCategory(Intent.CATEGORY_DEFAULT);            		 
		        		status.putExtra(Radio85202_PlaylistManager.EXTRA_STATUS, this.status.name());        		
		        		status.putExtra(Radio85202_PlaylistManager.EXTRA_FILENAME, filename);	        			
		        		broadcastManager.sendBroadcast(status);
	        		}
	        	}
	        	return;
	        }
	        
	        if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expanding needs a playlist that was loaded earlier; without one there is nothing
	        	// to add tracks to.
	        	Playlist playlist = currentPlaylist;
	        	if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	// Kept so that the cancel and error broadcasts below can name the playlist.
	        	String playlistId = playlist.id;
	        	
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saving follows only when the flag is set and the filename is not empty; a null
	        	// filename passes this test, and savePlaylist then reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	Playlist newPlaylist = null;
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);	        		        		
	        		return;
	        	} else {
	        		if (playlist != null) {	        			
	        			Resources rs = getResources();
	        			if (rs != null) {
			        		// Stored in the field so that a cancel intent or onDestroy can reach
			        		// it while addTracks runs.
			        		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);			        			
			        		if (expander != null) {
			        			String[] files = rs.getStringArray(filesResId);
			        			String[] titles = rs.getStringArray(titlesResId);
			        			String[] descriptions = rs.getStringArray(descriptionsResId);
			        			String[] trackTypes = rs.getStringArray(trackTypesResId);
			        			// The expander already has the id and name; these metadata fields
			        			// are copied too, so the built playlist keeps them alongside the
			        			// added tracks.
			        			this.expander.description = playlist.description;
			        			this.expander.category = playlist.category;
			        			this.expander.author = playlist.author;
			        			this.expander.imageUrl = playlist.imageUrl;
			        			newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			        		}
	        			}
	        		}
	        	}
	        	
	        	// Checked after building, since a cancel may have arrived while the tracks were
	        	// being added.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        	} else {
		        	if (newPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// The audio service is told first, and broadcastPlaylistExpanded then
		        		// replaces currentPlaylist before receivers hear of it.
		        		AudioService.onPlaylistExpanded(newPlaylist);	        		
		        		broadcastPlaylistExpanded(newPlaylist);
		        		if (saveAfterExpanding) {
		        			savePlaylist(newPlaylist, filename);
		        		}	        			
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
	        	}	        	
	        	return;
	        }
	        
	        if (ACTION_SAVE_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
	        	// null or the filename is null or empty.
	        	savePlaylist(currentPlaylist, filename);	        	
	        	return;
	        }
    	}
    }
   
    /**
     * Reads the status last written by setStatus, so code outside the service can check progress.
     * A missing key gives UNKNOWN, and a stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper c) {
    	PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
	   	final SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	   	if (settings == null || !settings.contains(STATUS_PREF_KEY)) { 
	    	return defaultStatus;
	    }
	    final String statusStr = settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(statusStr);
    }
    
    /**
     * EXPANDING counts here as well as in isLoading, so both helpers report true while an expand
     * is running.
     */
    static boolean isSaving(android.content.ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(android.content.ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(android.content.ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The max age of 0 turns off the staleness check, so any saved copy is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio85202_PlaylistManager.class);            	
    	result.putExtra(Radio85202_PlaylistManager.EXTRA_FILENAME, filename);
    	result.putExtra(Radio85202_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    /**
     * Called while the static action and broadcast names are being initialised.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.";
    }
    
    /*
     * Support methods
     */
    
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first, so broadcasts sent right afterwards carry the new value even if
    	// preferences are unavailable. commit writes synchronously, so a following getStatus reads
    	// the new value.
    	status = newStatus;
    	final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings == null) {
	    	return;
	    }
	    final SharedPreferences.Editor editor = settings.edit();
	    if (editor == null) {
	    	return;
	    }
	    editor.putString(STATUS_PREF_KEY, newStatus.name());
	    editor.commit();
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	if (playlist == null)
    		return;
    	Intent loaded = new Intent();
    	loaded.setAction(BROADCAST_PLAYLIST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending so receivers can fetch the playlist with
		// getCurrentPlaylist; the intent itself carries only the filename and id.
		Radio85202_PlaylistManager.setCurrentPlaylist(playlist);
		loaded.putExtra(Radio85202_PlaylistManager.EXTRA_FILENAME, filename);
		loaded.putExtra(Radio85202_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loaded);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist == null)
    		return;
    	Intent expanded = new Intent();
    	expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expanded.addCategory(Intent.CATEGORY_DEFAULT);
		Radio85202_PlaylistManager.setCurrentPlaylist(playlist);
		expanded.putExtra(Radio85202_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(expanded);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent saved = new Intent();
    	saved.setAction(BROADCAST_PLAYLIST_SAVED);
    	saved.addCategory(Intent.CATEGORY_DEFAULT);
    	saved.putExtra(Radio85202_PlaylistManager.EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(saved);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
    	error.setAction(BROADCAST_ERROR);
    	error.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries this.status so receivers can tell which operation failed or was cancelled; the
    	// filename and id are added only when they are known.
    	error.putExtra(Radio85202_PlaylistManager.EXTRA_STATUS, this.status.name());
    	if (filename != null)
    		error.putExtra(Radio85202_PlaylistManager.EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		error.putExtra(Radio85202_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(error);
    }
       
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {    	
    	// Stored in the field so that a cancel can set its state while load runs.
    	loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
        	try {
	        	// Taken before loading, so the age is measured from the start of the request.
	        	final long now = System.currentTimeMillis();    
	        	loader.load(this, filename);
	        	// A cancelled or failed load returns null without changing the status;
	        	// onHandleIntent then checks the cancel flags.
	        	if (loader.isCancelled() || loader.hasFailed())
	        		return null;
	        	final long resourceAge = now - loader.timestamp;	        	
	        	// A max age of 0 or less accepts any copy. With the one-day default, a copy
	        	// stamped 2 days ago has an age of 172,800,000 > 86,400,000, so it becomes STALE
	        	// with a null result; a timestamp later than now gives a negative age and is also
	        	// STALE.
	        	if (maxAgeMillis <= 0 || 
	        			(resourceAge >= 0 && resourceAge <= maxAgeMillis)) {
	        		result = loader.getPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
	        		AudioService.onPlaylistLoaded(result);	        		
	        	}
	        	else {
	        		setStatus(PlaylistStatus.STALE);
	        	}	        		
        	} catch (final FileNotFoundException e) {
        		// A missing file gets its own status, separate from other read errors;
        		// FileNotFoundException has to be caught before its superclass IOException.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (final IOException e) {
	    		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// The loader field is replaced by one wrapping this playlist, so a cancel intent that
    	// arrives later reaches this save's loader.
    	loader = new Playlist.PlaylistLoader(playlist);    	
		if (loader == null)
    		return;    	
        try {        	
    		loader.save(this, fileName);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(fileName);	        		
        } catch (final IOException e) {
    		e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
        }    	
    }

	// Members the screen calls, over currentPlaylist
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

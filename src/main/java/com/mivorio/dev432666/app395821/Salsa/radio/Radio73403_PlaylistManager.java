/*
 * Runs playlist work on the service's worker thread. A load reads a file through
 * Playlist.PlaylistLoader and checks the file's age. An expansion builds a new playlist from the
 * loaded one plus four string-array resources. A save writes a playlist through a loader. The last
 * loaded or expanded playlist sits in a static field that later expand and save requests and the
 * static getters use. Each step records a PlaylistStatus both in the instance and in shared
 * preferences for the static status helpers, and sends results to AudioService and out as local
 * broadcasts. Cancellation arrives on the main thread in onStartCommand and reaches the worker
 * through volatile fields.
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

// IntentService that loads, expands and saves playlists and reports the
// results with local broadcasts. A cancel request is handled in onStartCommand.

public class Radio73403_PlaylistManager extends IntentService 
{
	// Constants /////////////////////////////////////////////

    static private final String PACKAGE_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.";
    
    /**
     * onHandleIntent and onStartCommand compare the action with equals, so these strings must
     * match exactly what the intents carry.
     */
    static private final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    
    static private final String LOAD_PLAYLIST_FILE_ACTION = ACTION_PREFIX + "LOAD";
    
    static private final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "EXPAND";
    
    static private final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "SAVE";

    static private final String CANCEL_LOADING_PLAYLIST_ACTION = ACTION_PREFIX + "CANCEL";
    
	static private final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";  	

    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static private final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	
	/**
	 * Error broadcasts carry the status name under EXTRA_STATUS and, when known, the filename and
	 * playlist id.
	 */
	static public final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * setStatus writes the status to this preferences file and readStatus reads it back, so both
	 * must use the same name and key.
	 */
	static private final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager";
	
	static private final String PREF_STATUS = "STATUS";
	
	// Static data ///////////////////////////////////////////

	static private Playlist loadedPlaylist = null;
	
	// Instance data /////////////////////////////////////////

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for a load, or during a save a loader wrapping the playlist being saved. It
	 * is volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a cancel request and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	// Constructor ///////////////////////////////////////////

	
	// This constructor is required
    public Radio73403_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Radio73403_PlaylistManager");
    }
	
	// Static methods ////////////////////////////////////////

    // Used by other classes to generate an Intent to 
    // initiate loading a playlist filename. The max age is
    // set to 0, so the file is used whatever its age.
    static Intent createLoadIntent(
    		Context ctx, 
    		String filename) {
    	
		// The explicit class makes the intent start this service rather than rely on action
		// matching.
		Intent intent = new Intent(LOAD_PLAYLIST_FILE_ACTION, 
				null, 
				ctx, 
				Radio73403_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// The value must be a long. getLongExtra finds no long for an int extra and falls back to
		// its default of 86400000.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
    
    // Instance methods //////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxFileAgeInMilliSeconds) {
    	
    	Playlist result = null;
    	
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// The time is taken before the load, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && 
					!loader.hasFailed()) {
					
		    		// Example with a max age of 86400000: a timestamp 90000000 ms before now gives
		    		// STALE and a null result. A timestamp in the future gives a negative age and
		    		// is also STALE. With a max age of 0 any age is accepted.
		    		long ageInMilliseconds = now - loader.timestamp;
					
					if (maxFileAgeInMilliSeconds > 0L && 
						(ageInMilliseconds < 0L || 
						 ageInMilliseconds > maxFileAgeInMilliSeconds)) {
		    			setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		            	
		            	// Set this loaded playlist in the AudioService:
		        		AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex) {
    			// On NOT_FOUND, STALE or ERROR_LOADING the result stays null, and the caller
    			// reports it with a not-loaded broadcast.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
    }
    
    // Reads the last status persisted by any instance of this service.
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREF_STATUS)) {
    			// valueOf throws on a name that is not a PlaylistStatus constant. setStatus always
    			// stores a name().
    			result = PlaylistStatus.valueOf(prefs.getString(
    					PREF_STATUS, 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return result;
    }
    
    static public String getActionPrefix() {
    	return PACKAGE_PREFIX;
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    
    private void savePlaylist(Playlist playlistToSave, String folder) {
    	
    	// A null or empty folder fails before any loader is made. The error broadcast then carries
    	// the folder, or no filename when it is null.
    	if (playlistToSave == null || 
    		folder == null ||
    		"".equals(folder)) {
    		
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(folder, null);
    	}
    	else {
    		
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Reusing the loader field means onDestroy must not cancel it while the status is
    		// SAVING.
    		loader = new Playlist.PlaylistLoader(playlistToSave);
    		
    		if (loader != null) {
    			
    			boolean savedOk = false;
    			
    			try {
    				
    				loader.save(this, folder);
    				
    				savedOk = true;
    			}
    			catch (IOException ex) {
					ex.printStackTrace();
    			}
    			
    			if (savedOk) {
    				
    				setStatus(PlaylistStatus.SAVED);
    				
	           		Intent intent = new Intent();
	                intent.setAction(BROADCAST_PLAYLIST_SAVED);
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The saved broadcast reports the folder under EXTRA_FILENAME.
	                intent.putExtra(EXTRA_FILENAME, folder);
	        		broadcastManager.sendBroadcast(intent);
    			}
    			else {
    	    		setStatus(PlaylistStatus.ERROR_SAVING);
    	    		broadcastError(folder, null);
    			}
    		}
    	}
    }
    
	private void setStatus(PlaylistStatus newStatus) {

		// The status is kept in this instance and persisted in the
		// shared preferences so that readStatus can report it.
		
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns, from any component.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra takes the current status, so callers set the error status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
		broadcastManager.sendBroadcast(intent);
	}

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    
    /**
     * These checks read the persisted status, so they work without a running instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus currStatus = readStatus(ctx);
    	return currStatus == PlaylistStatus.LOADING ||
    		   currStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus currStatus = readStatus(ctx);
    	return currStatus == PlaylistStatus.SAVING ||
    		   currStatus == PlaylistStatus.EXPANDING;
    }
    
    // The system calls this before its first call to onStartCommand
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// During a save the loader field holds the save's loader, so only a load in progress is
    	// marked cancelled.
    	if (status != PlaylistStatus.SAVING &&
    	    loader != null &&
    		(loader.isPending() || loader.isRunning())) {
    		      
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null &&
    	    (expander.isPending() || expander.isRunning())) {
    		
    		// A pending or running expansion is stopped when the service is destroyed, for example
    		// after stopSelf in onStartCommand.
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            
            if (LOAD_PLAYLIST_FILE_ACTION.equals(action)) {

            	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, a file older than one day counts as stale.
            	long maxAgeInMillisecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 
            			86400000L);
            	Playlist loadResult = null;
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
	            	loadResult = loadPlaylist(filename, maxAgeInMillisecs);
	            	
	            	// If the operation was cancelled, then forget you even heard of it ...
	               	if (cancelled ||
	               		(loader != null && loader.isCancelled()) ||
	               		(expander != null && expander.isCancelled())) {
	            			
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	               	}
	               	else if (loadResult != null) {

	               		if (loadResult != null) {

	                   		Intent resultIntent = new Intent();
	                    
	                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	
	                    	// Stored before the broadcast, so receivers calling getLoadedPlaylist
	                    	// get the new playlist.
	                    	loadedPlaylist = loadResult;
	                        
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);
                        
                            broadcastManager.sendBroadcast(resultIntent);
	               		}
	                }
	               	else {
	               		Intent resultIntent = new Intent();
		            	
		                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The status here is whatever loadPlaylist last set, such as STALE,
		                // NOT_FOUND or ERROR_LOADING, or LOADING if it set none.
		                resultIntent.putExtra(EXTRA_STATUS, status.name());
		                resultIntent.putExtra(EXTRA_FILENAME, filename);
		            	
		        		// Broadcast it immediately
		        		broadcastManager.sendBroadcast(resultIntent);
	               	}
            	}
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// A local copy keeps the playlist fixed even if setLoadedPlaylist replaces the
            	// static field during the expansion.
            	Playlist playlistToExpand = loadedPlaylist;
            	String loadedPlaylistId = playlistToExpand != null ?
            			playlistToExpand.id : 
            				null;
            	int filesResId = intent.getIntExtra(
            			EXTRA_FILES_RES_ID, 
            			0);
            	int titlesResId = intent.getIntExtra(
            			EXTRA_TITLES_RES_ID, 
            			0);
            	int descsResId = intent.getIntExtra(
            			EXTRA_DESCRIPTIONS_RES_ID, 
            			0);
            	int trackTypesResId = intent.getIntExtra(
            			EXTRA_TRACK_TYPES_RES_ID, 
            			0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test. With the flag set it reaches savePlaylist,
            	// which reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) &&
            	        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	            	
            	Playlist expandResult = null;
            	
            	if (playlistToExpand == null) {
            		
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else {
            		
	            	// A cancel that arrived before expansion started ends the request here,
	            	// without touching resources.
	            	if (cancelled) {
	            		
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistToExpand.id);
	        			return;
	        		}
	        		else if (playlistToExpand != null) {
	        			
		                Resources res = getResources();
		                if (res != null) {
		                	
		        			expander = new Playlist.PlaylistExpander(
		        					playlistToExpand.id, 
		        					playlistToExpand.name);
		        			if (expander != null) {
		        				// Each resource id falls back to 0 when its extra is missing. The
		        				// four arrays are handed to addTracks together.
		        				String[] files = res.getStringArray(filesResId);
		        				String[] titles = res.getStringArray(titlesResId);
		        				String[] descs = res.getStringArray(descsResId);
		        				String[] trackTypeStrs = res.getStringArray(trackTypesResId);
		        				
		        				// The expanded playlist keeps the source playlist's name, author,
		        				// description and image.
		        				expander.name = playlistToExpand.name;
		        				expander.author = playlistToExpand.author;
		        				expander.description = playlistToExpand.description;
		        				expander.imageUrl = playlistToExpand.imageUrl;
		        				
		        				expandResult = expander
		        				        .addTracks(
		        				        		files, 
		        				        		titles, 
		        				        		descs, 
		        				        		trackTypeStrs)
		        				        .build();
		        			}
		                }
	        		}
	        		
	           		// Cancellation is checked before the result, so a cancelled expander is
	           		// reported as cancelled even if build returned a playlist.
	           		if ((expander != null && expander.isCancelled())) {
	        			
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, loadedPlaylistId);
	        		}
	           		else if (expandResult != null) {
		            	
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// Post this playlist to the AudioService:
	            		AudioService.onPlaylistExpanded(expandResult);
		            	
		               	if (expandResult != null) {
	
		                   	Intent resultIntent = new Intent();
		                    
		                    	resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	
		                    	// The expanded playlist replaces the loaded one, so a later SAVE
		                    	// writes the expanded version.
		                    	loadedPlaylist = expandResult;
		                        
	                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandResult.id);
	                        
	                            broadcastManager.sendBroadcast(resultIntent);
		               	}
	
		            	if (saveAfterExpanding) {
		            		// The save runs after the expanded broadcast, moving the status on to
		            		// SAVING and then SAVED or ERROR_SAVING.
		            		savePlaylist(expandResult, filename);
		            	}
	            	}
	           		else {
	               		// Reached when getResources returned null, so no expansion ran.
	               		setStatus(PlaylistStatus.ERROR_EXPANDING);
	           			broadcastError(null, loadedPlaylistId);
	           		}
            	}
            }
            else if (SAVE_PLAYLIST_ACTION.equals(action)) {
            	
            	// The save acts on whichever playlist was last loaded, expanded or set through
            	// setLoadedPlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(
            			loadedPlaylist, 
            			intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (CANCEL_LOADING_PLAYLIST_ACTION.equals(action)) {
            	
            	// Handled in onStartCommand.
            }
        }
    }
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    { 
    	if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy with an earlier request.
            if (CANCEL_LOADING_PLAYLIST_ACTION.equals(action)) {
            	
            	// Signals the running load or expansion to stop.
        		cancelled = true;
            	
            	if (loader != null) {
            		// The loader is marked cancelled directly, and loadPlaylist checks isCancelled
            		// after load returns.
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
        		
        		stopSelf();
            }
    	}
    	
        // The cancel intent is still queued here and later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId); 
    }
}

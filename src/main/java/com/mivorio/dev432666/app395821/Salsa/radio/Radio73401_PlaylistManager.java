/*
 * Runs playlist work off the main thread: load a saved playlist from a file, expand the current
 * playlist with tracks taken from string-array resources, and save the current playlist to a file.
 * Results go out as local broadcasts, and each step's status is written to SharedPreferences so
 * that static helpers can report progress without a running service instance. A loaded or expanded
 * playlist becomes the static current playlist, which expand and save then read, so expand and
 * save need a load or setCurrentPlaylist first. Cancel requests reach the running worker through
 * volatile fields that onStartCommand and onDestroy set.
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

public class Radio73401_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.";
	/**
	 * SharedPreferences file holding the last status under the key "STATUS"; setStatus writes it
	 * and readStatus reads it back.
	 */
	private static final String STATE_PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";	
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so that onStartCommand and onDestroy can mark a running
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; broadcastError and the not-loaded broadcast send its name, so
	 * it must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio73401_PlaylistManager() {
		super("Radio73401_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp. A load intent without this extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent requestIntent = new Intent(ACTION_LOAD, null, context,
				Radio73401_PlaylistManager.class);
		requestIntent.putExtra(Radio73401_PlaylistManager.EXTRA_FILENAME,	filename);	
		requestIntent.putExtra(Radio73401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,	0L);
		return requestIntent;	
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException from
	 * the save, ends in ERROR_SAVING and an error broadcast. Only a successful save returns early
	 * with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, so onDestroy leaves this loader
			// running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			};		
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. On a cancel or a
	 * failure reported by the loader, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
        	// The time is taken before the file is read, so the age is measured from when the
        	// request began, not after a slow read.
        	long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long playlistAgeMillisecs = currentTime - loader.timestamp;
			// Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
			// old, the age exceeds the limit and the playlist is STALE. A timestamp in the future
			// gives a negative age and is stale too. A max age of zero or less skips the check.
			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
				setStatus ( PlaylistStatus.STALE);
				return null;  //playlist is stale
			}
			playlist = loader.getPlaylist(this);	
			setStatus (PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);	
		} catch (FileNotFoundException e) {
			setStatus (PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);
		};
		return playlist;     
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		// commit writes synchronously, so the stored status is in place before the next step or
		// broadcast that other components react to.
		SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();			
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}     
    }
 
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);   	
    }
 
    /**
     * Reads the stored value, not the instance field, so it works from any component and returns
     * UNKNOWN only when no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);		
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it has to exist before
		// onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {	
            	cancelled = true;
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
		// A save that is in progress is allowed to finish, while a running expansion is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING) {		
	    	if (loader != null && (loader.isPending()||loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus ( PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default age is 24 × 3600 × 1000 = 86,400,000 ms.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*3600*1000L));   //DEFAULT MAX AGE = ONE DAY
            	Playlist playlist;
            	
            	if (filename == null || "".equals(filename) ) {
                	setStatus ( PlaylistStatus.ERROR_LOADING );
            		broadcastError (filename, null);
            		return;
            	}
            	
            	playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Checked after the load because a cancel can arrive while it runs;
            	// CANCELLED_LOADING then replaces whatever status loadPlaylist set.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus ( PlaylistStatus.CANCELLED_LOADING );
            		broadcastError (filename, null);
            		return;
            	}
            	
            	if (playlist != null) {
            		if (playlist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// The current playlist is replaced only on success; the broadcast carries
            			// the filename and the new playlist id.
            			currentPlaylist = playlist;
            			broadcast.putExtra(EXTRA_FILENAME, filename);
            			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcaster.sendBroadcast(broadcast);
            		}
            	}
            	else {
        			Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
        			// ERROR_LOADING, so receivers can tell why nothing was loaded.
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcaster.sendBroadcast(broadcast);            		
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus ( PlaylistStatus.EXPANDING);
            	// Copied into a local so a setCurrentPlaylist call during expansion cannot change
            	// the base midway; the id is kept for error broadcasts.
            	Playlist basePlaylist = currentPlaylist;
            	if (basePlaylist == null) {
                	setStatus ( PlaylistStatus.ERROR_EXPANDING );
            		broadcastError (null, null);
            		return;
            	}
            	final String basePlaylistId = basePlaylist.id;
            	Resources res = null;
            	Playlist expandedPlaylist = null;
            	
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);       // id of a string-array resource
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);     // id of a string-array resource
            	int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);         //SAVE AFTER EXPANDING IF FILENAME AND FLAG SET
            	// Saving needs the flag set and a filename that is not the empty string;
            	// savePlaylist checks the filename again.
            	boolean saveAfterExpanding =
                		(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));           	
            	
            	if (cancelled) {
            		setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
            		broadcastError (null, basePlaylist.id);
            		return;
            	}
            	else if (basePlaylist != null) {
            		res = getResources();
            		if (res != null) {
            			// Kept in the field so a cancel request can reach it. The base playlist's
            			// id, name and metadata are copied so the expanded playlist carries them.
            			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
            			if (expander != null) {
            				String[] files  = res.getStringArray(filesResId);
            				String[] titles = res.getStringArray(titlesResId);
            				String[] descrs = res.getStringArray(descrsResId);
            				String[] trackTypes = res.getStringArray(trackTypesResId);            		
            				expander.description = basePlaylist.description;
            				expander.author = basePlaylist.author;
            				expander.imageUrl = basePlaylist.imageUrl;
            				expander.category = basePlaylist.category;

            				// The four arrays are passed in parallel; a null result from build
            				// leads to ERROR_EXPANDING below.
            				expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
            			}
            		}
            	}
            	
            	// A cancel during addTracks or build is checked before the result is used or
            	// broadcast.
            	if (expander != null && expander.isCancelled()) {
            		setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
            		broadcastError (null, basePlaylistId);
            		return;
            	}
            	
            	if (expandedPlaylist != null) {
            		setStatus ( PlaylistStatus.EXPANDED );
            		// AudioService receives the expanded playlist, before currentPlaylist is replaced.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = expandedPlaylist;
            			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            			broadcaster.sendBroadcast(broadcast);
            		}
            		// Runs after the expanded broadcast and after the current playlist is
            		// replaced, so the stored status moves on from EXPANDED to SAVED or
            		// ERROR_SAVING.
            		if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            	}
            	else {
            		setStatus ( PlaylistStatus.ERROR_EXPANDING);
            		broadcastError (null, basePlaylistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist reads the current playlist; if none was loaded or expanded, the
            	// save ends in ERROR_SAVING.
            	setStatus ( PlaylistStatus.SAVING );
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
        }
    }

    // Member the screen calls, over isSavingOrExpanding
    static boolean isBusy(ContextWrapper context) {
        // Answers from the stored status, so it holds while the last recorded step is SAVING or
        // EXPANDING, even when called from outside the service.
        return isSavingOrExpanding(context);
    }
}

/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: load reads a file through PlaylistLoader and checks its age, expand builds a
 * fuller playlist from string-array resources with PlaylistExpander, and save writes the current
 * playlist. The last loaded or expanded playlist lives in a static field shared with callers, and
 * each step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * which getStatus reads back. Cancellation arrives through onStartCommand on the main thread, so
 * it can flag the loader or expander that the worker is still running. Expanding or saving needs a
 * playlist to have been loaded or set first.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistExpander;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio81342_PlaylistManager extends IntentService
{
    // ------------------------------------------------------------------------
    // Static intent identifiers
    // ------------------------------------------------------------------------

    interface Intents
    {
        /**
         * Name of the private preferences file whose only key, "STATUS", is written by setStatus
         * and read by getStatus.
         */
        static final String PREFERENCES_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager";

        /**
         * Shared by the request actions and the result broadcasts; getActionPrefix exposes it so
         * receivers can match every broadcast this service sends.
         */
        static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.";
        static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

        static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
        static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
        static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
        static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

        static final String BROADCAST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

        static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
        static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
        static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
        /**
         * Maximum file age in milliseconds; a value of 0 or less turns the age check in
         * loadPlaylist off.
         */
        static final String EXTRA_MAX_AGE = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

        /**
         * Resource ids of four parallel string arrays that are handed together to
         * PlaylistExpander.addTracks.
         */
        static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

        /**
         * Honoured only when the filename extra is not "", and savePlaylist still rejects a null
         * filename with ERROR_SAVING.
         */
        static final String EXTRA_SAVE_AFTER_EXPANSION = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    }

    // ------------------------------------------------------------------------
    // Static members
    // ------------------------------------------------------------------------

    private static Playlist currentPlaylist = null;

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    final static long DEFAULT_MAX_AGE = 24 * 3600 * 1000; // 1 day

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * and cancel them on the main thread; a new loader is made for each load and each save.
     */
    private volatile PlaylistLoader    playlistLoader;    
    private volatile PlaylistExpander  playlistExpander;

    /**
     * Set in onCreate; every result goes out through it, so only receivers in this process see
     * them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the value last passed to setStatus and starts as UNKNOWN for each new service
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public Radio81342_PlaylistManager()
    {
        // Name given to the worker thread.
        super("Radio81342_PlaylistManager");
    }    

    /**
     * Passes a max age of 0, so the file is accepted whatever its timestamp; without that extra
     * the load would fall back to DEFAULT_MAX_AGE, 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Intents.ACTION_LOAD, null, context, Radio81342_PlaylistManager.class);
        intent.putExtra(Intents.EXTRA_FILENAME, filename);
        intent.putExtra(Intents.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    // ------------------------------------------------------------------------
    // Public static properties and operations
    // ------------------------------------------------------------------------

    /**
     * <p>Gets the current playlist, or null if none has been set.</p>
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}

    /**
     * Reads the persisted value, so it reports the last status written even after the service has
     * stopped, and UNKNOWN when nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(Intents.PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() { return Intents.PLAYLIST_MANAGER_ACTION_PREFIX; }

    // ------------------------------------------------------------------------
    // Operations
    // ------------------------------------------------------------------------

    // Service

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Handled here because a CANCEL queued for onHandleIntent would only be reached after the
    	// current job ends; setting the flags now lets the running load or expansion see them. The
    	// cancelled flag stays set for the rest of this instance, so later queued loads and
    	// expansions also report cancellation.
    	if (intent != null && Intents.ACTION_CANCEL.equals(intent.getAction())) 
    	{
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }
    	
    	// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // A pending save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        	playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        
        // An expansion is cancelled on destroy whatever the status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        	playlistExpander.cancel();

    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored without touching the status.
        if (intent == null)
            return;

        String action = intent.getAction();
        
        if (Intents.ACTION_LOAD.equals(action))
        {
            // Set before validation so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(Intents.EXTRA_FILENAME);
            long   maxAge   = intent.getLongExtra(Intents.EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

            // A missing filename gives ERROR_LOADING and an error broadcast that has no filename
            // extra when it was null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If we were cancelled while loading, broadcast an error.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                // Overrides whatever loadPlaylist set, even if it returned a playlist; an expander
                // cancelled earlier in this instance also trips this check.
                setStatus(PlaylistStatus.CANCELLED_LOADING);                    
                broadcastError(filename, null);
                return;
            }

            // If we were successful, broadcast prepared intent.
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Intents.BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced only on success, so a failed load keeps the previous playlist.
                    currentPlaylist = playlist;
                    
                    broadcast.putExtra(Intents.EXTRA_FILENAME, filename);
                    broadcast.putExtra(Intents.EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            // If we failed, broadcast error intent.
            else
            {
                Intent broadcast = new Intent();
                broadcast.setAction(Intents.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status so receivers can tell STALE, NOT_FOUND or ERROR_LOADING
                // apart, or LOADING when the loader reported failure without throwing.
                broadcast.putExtra(Intents.EXTRA_STATUS, status.name());
                broadcast.putExtra(Intents.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }            
        }
        else if (Intents.ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot change
            // what is expanded.
            Playlist playlistToExpand = currentPlaylist;

            // Nothing to expand.
            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept for the broadcasts sent after expansion.
            String playlistId = playlistToExpand.id;

            // All four ids must name existing string-array resources; they are read below with no
            // fallback for the default of 0.
            int     filesResId             = intent.getIntExtra(Intents.EXTRA_FILES_RES_ID, 0);
            int     titlesResId            = intent.getIntExtra(Intents.EXTRA_TITLES_RES_ID, 0);
            int     descriptionsResId      = intent.getIntExtra(Intents.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int     trackTypesResId        = intent.getIntExtra(Intents.EXTRA_TRACK_TYPES_RES_ID, 0);
            String  filename               = intent.getStringExtra(Intents.EXTRA_FILENAME);
            boolean saveAfterExpansion     = !"".equals(filename) && intent.getBooleanExtra(Intents.EXTRA_SAVE_AFTER_EXPANSION, false);
            Playlist expandedPlaylist      = null;

            // If we were cancelled, abort.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);                    
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else
            {
                if (playlistToExpand != null)
                {	
		            Resources resources = getResources();
		            if (resources != null)
		            {
		                // Stored in the field before the work starts so onStartCommand can cancel
		                // it mid-expansion.
		                playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.category);
		                if (playlistExpander != null)
		                {
		                	String[] files        = resources.getStringArray(filesResId);
		                	String[] titles       = resources.getStringArray(titlesResId);
		                	String[] descriptions = resources.getStringArray(descriptionsResId);
		                	String[] tracktypes   = resources.getStringArray(trackTypesResId);

		                	// Copies the source playlist's metadata so the built playlist keeps
		                	// it.
		                	playlistExpander.name        = playlistToExpand.name;
		                	playlistExpander.link        = playlistToExpand.link;
		                	playlistExpander.author      = playlistToExpand.author;
		                	playlistExpander.description = playlistToExpand.description;
		                	
		                	// A null result from build leads to the ERROR_EXPANDING branch below.
		                	expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
		                }
		            }
		        }
            }
            
            // If we were cancelled while expanding, broadcast an error.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                // Checked after building, so a cancel during addTracks discards the result.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);                    
                broadcastError(null, playlistId);
                return;
            }

            // If we were successful, broadcast prepared intent.
            if (expandedPlaylist != null)
            {
            	// Set before AudioService is told, so the status is already EXPANDED when it
            	// reacts.
            	setStatus(PlaylistStatus.EXPANDED);
            	
            	// AudioService receives the expanded playlist, which becomes currentPlaylist
            	// below.
            	AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast expansion intent.
                if (expandedPlaylist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Intents.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the source; saving afterwards, when
                    // requested, writes this same object to the given filename.
                    currentPlaylist = expandedPlaylist;
                    
                    broadcast.putExtra(Intents.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(broadcast);
                }

                // Also save if requested to.
                if (saveAfterExpansion)
                    savePlaylist(expandedPlaylist, filename);
            }
            // Otherwise, broadcast error.
            else
            {
                // Broadcast error intent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);                    
                // Reached when resources or the built playlist were null.
                broadcastError(null, playlistId);
            }
        }
        else if (Intents.ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again after validating, and rejects a null current playlist
            // with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(Intents.EXTRA_FILENAME));
        }
        else if (Intents.ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist result = null;

		// Stored in the field so a cancel or onDestroy can mark it while load runs.
		playlistLoader = new PlaylistLoader();
    	if (playlistLoader != null)
    	{
    		try
    		{
                // Taken before loading, so the age is measured from when the request started.
                long utc = System.currentTimeMillis();
    			
    			playlistLoader.load(this, filename);
    			
    			// Returns null without changing the status, leaving LOADING for the caller to
    			// report.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
    				return result;

                // Reject the file if it is older than the maximum age (or dated in the future).
                long age = utc - playlistLoader.timestamp;
                // Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before the request
                // gives age 90,000,000, which exceeds maxAge, so the file is STALE; a timestamp in
                // the future gives a negative age and is rejected the same way.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
    			result = playlistLoader.getPlaylist(this);
    			
            	setStatus(PlaylistStatus.FRESH);
            	
            	// AudioService is notified before onHandleIntent sends the loaded broadcast.
            	AudioService.onPlaylistLoaded(result);
    		}
    		catch (FileNotFoundException e) 
    		{
            	// Caught before IOException because it is a subclass; in the other order this
            	// branch could never run.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
    		catch (IOException e) 
    		{
    			e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}

    	return result;
	}
    
    private void savePlaylist(Playlist playlist, String filename)
    {
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader is built around the playlist to write it out, and stored in the field like a
		// load's loader.
		playlistLoader = new PlaylistLoader(playlist);
    	if (playlistLoader != null)
    	{
    		try
    		{
    			playlistLoader.save(this, filename);
    			
            	// SAVED is set only once save returned without throwing.
            	setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(Intents.BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Intents.EXTRA_FILENAME, filename);
                
                broadcaster.sendBroadcast(broadcast);
    		}
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	}
    }

	/**
	 * Updates the field used in broadcasts and persists the name; commit writes synchronously, so
	 * getStatus on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
    	SharedPreferences prefs = getSharedPreferences(Intents.PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}	
	
    /**
     * Extras for filename and playlist id are added only when non-null, so receivers must check
     * for them.
     */
    private void broadcastError(String filename, String playlistid)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(Intents.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the field, so each caller sets the error status before broadcasting.
        broadcast.putExtra(Intents.EXTRA_STATUS, status.name());

        if (filename != null)
        	broadcast.putExtra(Intents.EXTRA_FILENAME, filename);

        if (playlistid != null)
        	broadcast.putExtra(Intents.EXTRA_PLAYLIST_ID, playlistid);
        
        broadcaster.sendBroadcast(broadcast);
    }
    
}

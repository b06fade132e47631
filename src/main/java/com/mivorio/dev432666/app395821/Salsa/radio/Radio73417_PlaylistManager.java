/*
 * Runs playlist work on the IntentService worker thread, chosen by the intent action: load a
 * playlist from a file, expand the shared playlist from string-array resources, or save it to a
 * file. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so other components can poll it through the static isX and getStatus helpers.
 * Outcomes go out as local broadcasts that carry the status name, the filename or the playlist id.
 * A static shared playlist connects the steps: loading and expanding replace it, and expanding and
 * saving read it. Cancel intents are caught in onStartCommand on the main thread, so they can stop
 * the intent the worker is running now.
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

public class Radio73417_PlaylistManager extends IntentService 
{   
	public Radio73417_PlaylistManager()
	{
		super("Radio73417_PlaylistManager");
	}
	
	/**
	 * broadcastError reads this field for EXTRA_STATUS, so setStatus must always run before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, expander and cancelled fields are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance; broadcastPlaylist and setSharedPlaylist
	 * replace it.
	 */
	private static Playlist sharedPlaylist;
	
	public static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILE_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Drops the trailing dot of ACTION_PREFIX, so the prefs file name is the prefix without its
	 * final '.'.
	 */
	static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);	
	static final String PREF_STATUS = "STATUS";
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when the key has never been written; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
		
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = 
			new Intent(Radio73417_PlaylistManager.ACTION_LOAD, 
					null, context, Radio73417_PlaylistManager.class);
		intent.putExtra(Radio73417_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio73417_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}	
	
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load; in the last two
	 * cases no status is set here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age is measured against the load's start time. For example, with maxAge
					// 86400000 and a timestamp 90000000 ms before start, the age 90000000 exceeds
					// the limit and the result is STALE. A timestamp in the future gives a
					// negative age, which is also treated as stale.
					long loaderAge = start - loader.timestamp;
					if ((maxAge > 0) && ((loaderAge < 0) || (loaderAge > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// stop work that is still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// The load is cancelled by setting its state directly; loadPlaylist then skips its
			// result.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
        	final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action))
        	{
        		// LOADING is set first so that isLoadingOrExpanding reports it for the whole load.
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// defaults to one day
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        		if (filename == null || "".equals(filename))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else
        		{
        			Playlist playlist = loadPlaylist(filename, maxAge);
        			// A cancel from onStartCommand, or a cancelled loader or expander (possibly
        			// left over from an earlier expand), turns any result into CANCELLED_LOADING.
        			if (!cancelled && 
        					((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())))
        			{
        				if (playlist != null)
        				{
        					broadcastPlaylist(filename, playlist, BROADCAST_PLAYLIST_LOADED);
        				}
        				else
        				{
        					// The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING
        					// and an unfinished LOADING apart.
        					Intent notLoaded = new Intent();
        			        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        			        notLoaded.putExtra(EXTRA_STATUS, status.name());
        			        notLoaded.putExtra(EXTRA_FILENAME, filename);
        			        broadcaster.sendBroadcast(notLoaded);
        				}
        			}
        			else
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			}
        		}
            } 
        	else if (ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		// Expanding needs a shared playlist from an earlier load or from
        		// setSharedPlaylist; without one, the step fails with no playlist id.
        		playlist = getSharedPlaylist();
	   			if (playlist != null)
	   			{
	   				String playlistID = playlist.id;
	   				// A missing extra gives 0, which is not a valid resource id, so getStringArray
	   				// would throw Resources.NotFoundException.
	   				int filesResID = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
	   				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	   				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	   				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	   				String filename = intent.getStringExtra(EXTRA_FILENAME);
	   				// A null filename passes this test because "".equals(null) is false;
	   				// savePlaylist then reports ERROR_SAVING.
	   				boolean save = !("".equals(filename));
	   				if (save)
	   				{
	   					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	   				}
	   				Playlist expanded = null;
		        	// On an earlier cancel the error is broadcast here, and expander is cleared so
		        	// that none of the branches below sends a second error.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		expanded = null;
		        		expander = null;
		        	}
		        	else
		        	{
		        		Resources resources = getResources();
		        		if (resources != null)
		        		{
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		        			if (expander != null)
		        			{
			        			String[] files = resources.getStringArray(filesResID);
			        			String[] titles = resources.getStringArray(titlesResID);
			        			String[] descriptions = resources.getStringArray(descriptionsResID);
			        			String[] trackTypes = resources.getStringArray(trackTypesResID);
			        			expander.description = playlist.description;
			    				expander.author = playlist.author;
			    				expander.imageUrl = playlist.imageUrl;
			    				expander.category = playlist.category;
			    				expanded = 
			    					expander.addTracks(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        	// expander.cancel() from onStartCommand can land while addTracks runs on this
		        	// thread, and this check catches that case.
		        	if (expander != null && expander.isCancelled())
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistID);
		        	}
		        	else if (expanded != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService receives the expanded playlist. The broadcast carries it
		        		// too, and it also becomes the shared playlist.
		        		AudioService.onPlaylistExpanded(expanded);
		    			if (expanded != null)
		    			{
		    				broadcastPlaylist(null, expanded, BROADCAST_PLAYLIST_EXPANDED);
		    			}
		        		// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
		        		// before SAVING or SAVED.
		        		if (save)
		        		{
		        			savePlaylist(expanded, filename);
		        		}
		        	}
		        	else if (expander != null || !cancelled)// (expanded == null)
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistID);
		        	}
	   			}
	   			else
	   			{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	   			}
        	}
        	else if (ACTION_SAVE.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever the shared playlist is now; a null playlist or filename ends in
        		// ERROR_SAVING.
        		Playlist playlist = getSharedPlaylist();
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
            } 
        	else if (ACTION_CANCEL.equals(action))
        	{
        		// handled in onStartCommand
            } 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        // This runs before super queues the intent, so cancelling takes effect at once; the queued
        // cancel intent does nothing later in onHandleIntent. cancelled is never reset, so every
        // later load or expand handled by this instance ends as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader and expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saving replaces the loader field with a new loader that wraps the playlist; the SAVING check
	 * in onDestroy keeps that loader from being cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
			        saved.setAction(BROADCAST_PLAYLIST_SAVED);
			        saved.addCategory(Intent.CATEGORY_DEFAULT);
			        saved.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(saved);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasting also makes this playlist the shared one that later expand and save intents use;
	 * playlist must not be null because its id is read.
	 */
	private void broadcastPlaylist(String filename, Playlist playlist, String action)
	{
		Intent loaded = new Intent();
        loaded.setAction(action);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        if (filename != null)
        {
        	loaded.putExtra(EXTRA_FILENAME, filename);
        }
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(loaded);
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
        	error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(error);
	}
}

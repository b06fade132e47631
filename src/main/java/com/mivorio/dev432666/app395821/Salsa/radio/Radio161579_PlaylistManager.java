/*
 * Runs playlist loading, expansion and saving as queued jobs on one background worker, and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus both in a field and
 * in private preferences, so other components can poll progress through the static read helpers
 * without a reference to the service. A loaded or expanded playlist is kept in a static field that
 * the expand and save jobs read, so those jobs need an earlier load or setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile fields.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio161579_PlaylistManager extends IntentService 
{

	/**
	 * Set in onCreate; every broadcast goes through it, so they stay inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load and each save; onDestroy and CANCEL change its state from another
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared in this class, so once set, every later LOAD
	 * reports cancelled and every EXPAND stops early for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Radio161579_PlaylistManager() 
	{
		super("Radio161579_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.LOAD", null, context, Radio161579_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) 
		{
			PlaylistStatus newStatus = null;
			
			try 
			{
				// Taken before the read, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// These paths return null and leave the status the caller set, LOADING from
				// onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) 
				{
					return playlist;
				}
				
				// Age of the stored playlist. Example: maxAgeMillis 1000 and a timestamp 5000 ms
				// ago give 5000 > 1000, so STALE; a negative age (timestamp in the future) counts
				// as stale too.
				long maxAge = now - loader.timestamp;
				
				if ((maxAgeMillis > 0) && ((maxAge < 0) || (maxAge > maxAgeMillis))) 
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// FRESH is persisted before AudioService is told, so anything reacting to that
				// call already reads FRESH.
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException e) 
			{
				// A missing file yields null with NOT_FOUND, which onHandleIntent passes on in the
				// not-loaded broadcast.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) 
		{
			if (prefs.contains("STATUS")) 
			{
				// The stored string must be a PlaylistStatus constant name, since valueOf throws
				// otherwise; an absent key gives UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() 
	{
		// Matches the prefix of the action and broadcast names used here; the extra keys use a
		// different prefix.
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean error = false;
		PlaylistStatus newStatus = null;
		
		// A null playlist or a null or empty filename skips saving and takes the error path, which
		// broadcasts ERROR_SAVING with that filename, possibly null.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			// Replacing loader makes a CANCEL during saving target this save loader; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) 
			{
				try 
				{
					loader.save(this, filename);
					newStatus = PlaylistStatus.SAVED;
					setStatus(newStatus);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					error = true;
				}
			}
		} 
		else 
		{
			error = true;
		}

		if (error) 
		{
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) 
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) 
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast and pollers see it at once.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Sends the status already set, so callers set the error status before calling this.
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) 
		{
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) 
		{
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// An in-progress save is not cancelled on destroy. A load that is running or pending is
		// marked cancelled directly, and a running or pending expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) 
		{
			if (loader != null) 
			{
				if (loader.isRunning() || loader.isPending()) 
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) 
		{
			if (expander.isRunning() || expander.isPending()) 
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null) 
		{
			final String action = intent.getAction();
		
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.LOAD".equals(action)) 
			{
				// Set first so pollers see LOADING during the read, and it stays if the loader
				// fails without throwing.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
				// This default applies only when the extra is missing; createLoadIntent always
				// sets 0.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				    
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked before the playlist, so a playlist that did load is still reported
					// as CANCELLED_LOADING once cancellation has arrived.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist != null) 
					{
						if (playlist != null) 
						{
							Intent openIntent = new Intent();
							openIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_LOADED");
							openIntent.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							openIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
							openIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(openIntent);
						}
					} 
					else 
					{
						Intent openIntent = new Intent();
						openIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						openIntent.addCategory("android.intent.category.DEFAULT");
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						openIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS", status.name());
						openIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(openIntent);
					}
				}
			} 
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist kept from a load or setCurrentPlaylist; without
				// one the job ends with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) 
				{
					String playlistId = playlist.id;
					String[] filenames = null;
					String[] trackTitles = null;
					String[] trackDescriptions = null;
					String[] mimeTypes = null;
					
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// send all four.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int mimeTypesResourceId = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    String saveAsFilename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME");
				    
					boolean saveAfterExpanding = false;
				    // A null filename also passes this test, since "".equals(null) is false;
				    // savePlaylist then rejects it with ERROR_SAVING.
				    if (!"".equals(saveAsFilename)) 
				    {
				    	saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				    }
				    
					Playlist expandedPlaylist = null;
					
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					else if (playlist != null) 
					{
						Resources resources = getResources();
						
						if (resources != null) 
						{
							// The expander keeps the source playlist's id and name and copies its
							// author, description, image and link, then adds tracks from the four
							// arrays read by position.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
							if (expander != null) 
							{
								filenames = resources.getStringArray(filesResourceId);
								trackTitles = resources.getStringArray(titlesResourceId);
								trackDescriptions = resources.getStringArray(descriptionsResourceId);
								mimeTypes = resources.getStringArray(mimeTypesResourceId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(filenames, trackTitles, trackDescriptions, mimeTypes).build();
							}
						}
					}
					
					// Cancellation from onStartCommand or onDestroy takes precedence over a built
					// result.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) 
						{
							Intent openIntent = new Intent();
							openIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							openIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							openIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(openIntent);
						}
						
						// Saving comes after currentPlaylist and the broadcast are updated, so a
						// failed save leaves the expansion in place; the status then moves from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
						{
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			    
			} 
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; null leads to ERROR_SAVING through
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME"));
			} 
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Cancelling is handled in onStartCommand.
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while a job
		// is still inside onHandleIntent instead of waiting behind it.
		if (intent != null) 
		{
			String action = intent.getAction();
		
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation; the CANCEL intent
				// is still passed to super and reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	// Members the screen calls, over currentPlaylist and readStatus
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return getActionPrefix();
	}

	static PlaylistStatus getStatus(Context context) {
		// The cast needs a ContextWrapper such as an Activity or Service; any other Context type
		// throws ClassCastException.
		return readStatus((ContextWrapper) context);
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean hasSavedPlaylist(ContextWrapper context) {
		return isLoadingOrExpanding(context);
	}

	static boolean isWorking(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Unlike isLoadingOrExpanding, this also counts SAVING as busy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
	}

	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}
}

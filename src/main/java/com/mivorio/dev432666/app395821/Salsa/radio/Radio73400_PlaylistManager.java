/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a saved playlist and accepts it only
 * if it is young enough. An EXPAND builds a new playlist from the current one plus string-array
 * resources, and can then SAVE it. Every step writes a PlaylistStatus to SharedPreferences, so
 * other components can poll progress through the static helpers. The static currentPlaylist is the
 * hand-off between steps, so EXPAND and SAVE need an earlier LOAD or a setCurrentPlaylist call.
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

public class Radio73400_PlaylistManager extends IntentService
{
	/**
	 * Actions of the local broadcasts; the result extras below carry the filename, playlist id and
	 * status name.
	 */
	static final String BROADCAST_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.";
	static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = Radio73400_PlaylistManager.BROADCAST_PREFIX+"PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio73400_PlaylistManager.BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = Radio73400_PlaylistManager.BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = Radio73400_PlaylistManager.BROADCAST_PREFIX+"PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = Radio73400_PlaylistManager.BROADCAST_PREFIX+"ERROR";
	/**
	 * Intent actions this service accepts; CANCEL is intercepted in onStartCommand, while the
	 * others queue for onHandleIntent.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.";
	static final String ACTION_LOAD = Radio73400_PlaylistManager.ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND = Radio73400_PlaylistManager.ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE = Radio73400_PlaylistManager.ACTION_PREFIX+"action.SAVE";
	static final String ACTION_CANCEL = Radio73400_PlaylistManager.ACTION_PREFIX+"action.CANCEL";
	/**
	 * Request extras; the four resource-ID extras name string arrays that EXPAND reads in
	 * parallel.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preference file and key where setStatus persists the latest status name for readStatus.
	 */
	private static final String SHARED_PREFERENCES = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status so broadcastError and the NOT_LOADED broadcast can report it;
	 * volatile because onDestroy and onStartCommand run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so a cancel arriving on the main thread can
	 * mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so the playlist outlives this service instance and is shared by LOAD, EXPAND, SAVE
	 * and outside callers.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL and never cleared in this instance, so LOAD or EXPAND work still queued ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio73400_PlaylistManager()
	{
		super("Radio73400_PlaylistManager");
	}

	/**
	 * The explicit component targets this service; a max age of 0 makes loadPlaylist accept a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context contextWrapper, final String filename)
	{
		final Intent intent = new Intent(Radio73400_PlaylistManager.ACTION_LOAD, null, contextWrapper, Radio73400_PlaylistManager.class);
		intent.putExtra(Radio73400_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio73400_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null with
	 * the status left at STALE, NOT_FOUND or ERROR_LOADING, or at the caller's LOADING if the
	 * loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try 
			{
				// The time is taken before loading, so the age is measured from the request, not
				// from when reading finished.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Example: maxAge 86,400,000 ms and a timestamp 7,200,000 ms earlier gives an
					// age of 7,200,000, so the playlist is FRESH; a timestamp in the future gives
					// a negative age, so it is STALE whenever maxAge is positive.
					long ageMilliseconds = now - this.loader.timestamp;
					// a maximum age of zero or less accepts a saved playlist of any age
					if ((maxAgeMilliseconds <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds)))
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				// Caught before IOException because FileNotFoundException is a subclass; a missing
				// file gets its own status and no stack trace.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status another component last persisted, and returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Radio73400_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(Radio73400_PlaylistManager.PLAYLIST_MANAGER_STATUS)))
		{
			// The stored text is always an enum name written by setStatus, so valueOf can map it
			// back.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(Radio73400_PlaylistManager.PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return Radio73400_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Lets outside code seed the playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio73400_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; so does an
	 * IOException from save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so onDestroy and a cancel now see the saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent resultIntent = new Intent();
					resultIntent.setAction(Radio73400_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(resultIntent);
					// Returning here keeps the success path from falling through to the error
					// status below.
					return;
				}
				catch (final IOException ioException)
				{
					ioException.printStackTrace();
				}
			}
		}
		// The error broadcast reads this.status, so the status must be set first.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus on any thread sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(Radio73400_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(Radio73400_PlaylistManager.PLAYLIST_MANAGER_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name; filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String id)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(Radio73400_PlaylistManager.BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
  		resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio73400_PlaylistManager.currentPlaylist;
	}

	/**
	 * These three helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Radio73400_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio73400_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio73400_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed by every broadcast, so it must be set before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader's state is left alone; otherwise a pending or running loader is
		// marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
  			if ((this.loader.isPending()) || (this.loader.isRunning()))
  			{
  				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  			}
			}
		}
		// A pending or running expander is cancelled whatever the status.
		if (this.expander != null)
		{
			if ((this.expander.isPending()) || (this.expander.isRunning()))
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workIntent)
	{
		if (workIntent != null)
		{
  		final String action = workIntent.getAction();
  		if (Radio73400_PlaylistManager.ACTION_LOAD.equals(action))
  		{
  			this.setStatus(PlaylistStatus.LOADING);
  			final String filename = workIntent.getStringExtra(Radio73400_PlaylistManager.EXTRA_FILENAME);
  			// Without this extra the age limit is one day; createLoadIntent passes 0 for no limit.
  			final long maxAgeMilliseconds = workIntent.getLongExtra(Radio73400_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
  			Playlist playlist = null;
  			if ((filename != null) && (!"".equals(filename)))
  			{
  				playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
  				// Cancellation is checked after loading returns, so a cancel during the load
  				// reports CANCELLED_LOADING even if a playlist was read.
  				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
  				{
  					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
  					this.broadcastError(filename, null);
  					return;
  				}
  			}
  			else
  			{
  				// A null or empty filename fails at once without touching the loader.
  				this.setStatus(PlaylistStatus.ERROR_LOADING);
  				this.broadcastError(filename, null);
  				return;
  			}
  			if (playlist != null)
  			{
    			final Intent resultIntent = new Intent();
    			resultIntent.setAction(Radio73400_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// currentPlaylist is stored before the broadcast goes out, so receivers that call
    			// getCurrentPlaylist see the new one.
    			Radio73400_PlaylistManager.currentPlaylist = playlist;
    			resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
    			resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
    			this.broadcastManager.sendBroadcast(resultIntent);
  			}
  			else
  			{
    			// STATUS tells receivers why nothing loaded, such as STALE or NOT_FOUND.
    			Intent resultIntent = new Intent();
    			resultIntent.setAction(Radio73400_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_STATUS, this.status.name());
    			resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
    			this.broadcastManager.sendBroadcast(resultIntent);
  			}
  		}
  		else if (Radio73400_PlaylistManager.ACTION_EXPAND.equals(action))
  		{
  			this.setStatus(PlaylistStatus.EXPANDING);
  			// Read once into a local, so a concurrent setCurrentPlaylist cannot change the base
  			// midway.
  			final Playlist currentPlaylist = Radio73400_PlaylistManager.currentPlaylist;
  			Playlist expandedPlaylist = null;
  			String currentPlaylistId = null;
  			if (currentPlaylist != null)
  			{
  				currentPlaylistId = currentPlaylist.id;
  			}
  			else
  			{
  				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
  				this.broadcastError(null, null);
  				return;
  			}
  			// All four IDs must name string-array resources; the default 0 names none, and
  			// getStringArray throws Resources.NotFoundException for an unknown ID.
  			final int filesResId = workIntent.getIntExtra(Radio73400_PlaylistManager.EXTRA_FILES_RES_ID, 0);
  			final int titlesResId = workIntent.getIntExtra(Radio73400_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
  			final int descriptionsResId = workIntent.getIntExtra(Radio73400_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
  			final int trackTypesResId = workIntent.getIntExtra(Radio73400_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
  			final String filename = workIntent.getStringExtra(Radio73400_PlaylistManager.EXTRA_FILENAME);
  			// A null filename passes the empty check; with the save flag set, savePlaylist then
  			// rejects it with ERROR_SAVING.
  			final boolean saveAfterExpanding = (!"".equals(filename)) && (workIntent.getBooleanExtra(Radio73400_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
  			// This catches a cancel that came before expanding began.
  			if (this.cancelled)
  			{
  				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  				this.broadcastError(null, currentPlaylist.id);
  				return;
  			}
  			else if (currentPlaylist != null)
  			{
  				final Resources resources = this.getResources();
  				if (resources != null)
  				{
    				this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
    				if (this.expander != null)
    				{
      				final String files[] = resources.getStringArray(filesResId);
      				final String titles[] = resources.getStringArray(titlesResId);
      				final String descriptions[] = resources.getStringArray(descriptionsResId);
      				final String trackTypes[] = resources.getStringArray(trackTypesResId);
      				// Playlist metadata is copied from the current playlist; only the tracks come
      				// from the resource arrays.
      				expander.link = currentPlaylist.link;
      				expander.description = currentPlaylist.description;
      				expander.author = currentPlaylist.author;
      				expander.imageUrl = currentPlaylist.imageUrl;
      				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    				}
  				}
  			}
  			// This catches a cancel delivered through expander.cancel() while the tracks were
  			// being built.
  			if ((this.expander != null) && (this.expander.isCancelled()))
  			{
  				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  				this.broadcastError(null, currentPlaylistId);
  				return;
  			}
  			if (expandedPlaylist != null)
  			{
    			this.setStatus(PlaylistStatus.EXPANDED);
    			// AudioService gets the expanded playlist before currentPlaylist is replaced and
    			// PLAYLIST_EXPANDED is sent.
    			AudioService.onPlaylistExpanded(expandedPlaylist);
    			if (expandedPlaylist != null)
    			{
      			final Intent resultIntent = new Intent();
      			resultIntent.setAction(Radio73400_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
  			  	Radio73400_PlaylistManager.currentPlaylist = expandedPlaylist; 
      			resultIntent.putExtra(Radio73400_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      			this.broadcastManager.sendBroadcast(resultIntent);
    			}
    			// Saving runs only after the EXPANDED broadcast, and it sets its own SAVING, then
    			// SAVED or ERROR_SAVING status.
    			if (saveAfterExpanding)
    			{
      			this.savePlaylist(expandedPlaylist, filename);
    			}
  			}
  			else
  			{
    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    			this.broadcastError(null, currentPlaylistId);
  			}
  		}
  		else if (Radio73400_PlaylistManager.ACTION_SAVE.equals(action))
  		{
  			this.setStatus(PlaylistStatus.SAVING);
  			// SAVE writes whatever playlist is current; it does not check the cancelled flag.
  			final Playlist playlist = Radio73400_PlaylistManager.currentPlaylist;
  			final String filename = workIntent.getStringExtra(Radio73400_PlaylistManager.EXTRA_FILENAME);
  			this.savePlaylist(playlist, filename);
  		}
  		else if (Radio73400_PlaylistManager.ACTION_CANCEL.equals(action))
  		{
  			// handled in onStartCommand
  		}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// cancel requests act at once instead of waiting behind queued work
		if (intent != null)
		{
  		final String action = intent.getAction();
  		// This runs on the main thread at once, while onHandleIntent may be busy on the worker
  		// thread.
  		if (Radio73400_PlaylistManager.ACTION_CANCEL.equals(action))
  		{
  			this.cancelled = true;
  			if (this.loader != null)
  			{
  				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  			}
  			if (this.expander != null)
  			{
  				this.expander.cancel();
  			}
  			// stopSelf ends the service after the queue; onDestroy then cancels any loader or
  			// expander still pending or running.
  			this.stopSelf();
  		}
		}
		// The cancel intent still enters the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

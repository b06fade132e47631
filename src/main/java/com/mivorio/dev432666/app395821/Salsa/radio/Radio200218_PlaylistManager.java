/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Progress is kept both in the
 * volatile status field and as a "STATUS" string in private shared preferences, so the static
 * queries can read it from outside the service. The result of a load or expand is held in the
 * static loadedPlaylist, which later expand and save requests use as their input. Cancel requests
 * are caught in onStartCommand on the main thread and set flags that the worker checks after
 * loading or expanding.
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

public class Radio200218_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, so receivers should
	 * use the constants rather than build keys from getPrefix.
	 */
	static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.";
	/**
	 * Names the preferences file whose single "STATUS" key is written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

	// Actions initiated by commands to this service
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Broadcast actions initiated by this service
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Extra data delivered with Intents / Broadcasts.
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Static, so the playlist outlives the service instance that IntentService stops once its
	 * queue is empty, and the static accessors can read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Radio200218_PlaylistManager()
	{
		super("Radio200218_PlaylistManager");
	}

	// Create the Intent to load the playlist.  Does not send the Intent to the service.
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio200218_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would fall back to its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader finishes without cancellation or failure and the
	 * data is fresh; otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING is recorded when
	 * that is the cause, but a cancelled or failed loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		PlaylistStatus newStatus = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With a max age of 86400000 and a timestamp 90000000 ms before now, the
					// difference exceeds the limit, so the result is STALE and null is returned.
					if (maxAgeMilliSecs > 0 && (now - loader.timestamp < 0 || now - loader.timestamp > maxAgeMilliSecs))
					{
						// A timestamp in the future is also treated as stale
						newStatus = PlaylistStatus.STALE;
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hands the fresh playlist to AudioService before onHandleIntent stores it
						// and sends the broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (newStatus != null)
				setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Lets other components check progress without binding to the service; it returns UNKNOWN when
	 * no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	// Class-specific prefix
	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Moves the status through SAVING to SAVED or ERROR_SAVING; a null playlist or a null or empty
	 * filename skips the write and goes straight to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent);
	
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field and the stored value together; commit writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Adds the current status name so receivers can tell which stage failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Radio200218_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading here, and isSaving also includes EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = Radio200218_PlaylistManager.getStatus(context);

		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = Radio200218_PlaylistManager.getStatus(context);

		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running loader is spared while SAVING so a write in progress can finish; an expander is
	 * always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Stop a running loader unless it is saving, and a running expander
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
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
				// Used only when the intent carries no max-age extra.
				long maxAge = 24*60*60*1000; // Default to one day

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisSecs);

					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getLoadedPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells the receiver why nothing was loaded, for example
							// STALE or NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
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

				// Expand the last loaded playlist
				Playlist playlist = loadedPlaylist;

				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// The four resource arrays are read together and handed to addTracks; missing
					// extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Initialize playlist detail from existing values
								expander.name = playlist.name;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;

								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander == null || !expander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later
								// ACTION_SAVE writes the expanded version.
								loadedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
							// Runs after the expanded broadcast, so receivers hear of the
							// expansion before the save result.
							if (save)
								savePlaylist(expandedPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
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
				// Saves whatever loadedPlaylist holds at this point, which may have been set
				// earlier by a load, an expand or setLoadedPlaylist.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent would only see a
	 * cancel after the running job ended; the intent is still passed to super, so it is also
	 * queued and reaches the empty branch there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Tell loader and expander to stop as soon as possible
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop, which leads to onDestroy cancelling any pending or
				// running work.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Members the screen calls, over loadedPlaylist and getStatus
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean isRunning(ContextWrapper context) {
		return isLoading(context);
	}
}

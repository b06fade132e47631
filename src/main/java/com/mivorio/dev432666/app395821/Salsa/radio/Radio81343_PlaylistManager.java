/*
 * Runs playlist load, expand, save and cancel requests for the radio player on the IntentService
 * worker thread and reports each outcome through local broadcasts. Load reads a saved playlist
 * through a Playlist.PlaylistLoader, checks its age and stores it as the static current playlist.
 * Expand rebuilds that current playlist with tracks from four string-array resources and can then
 * save it, while save writes the current playlist to a file. Each step records a PlaylistStatus in
 * a field and in shared preferences, so the static query methods can read progress from any
 * context. Cancel requests are acted on in onStartCommand and flag the running loader or expander.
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

public class Radio81343_PlaylistManager extends IntentService
{
	/**
	 * Shared across instances; set after a successful load or expand and read by expand and save,
	 * so those two act only once something has set it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Latest status of this instance; setStatus mirrors it to preferences, and error and
	 * not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio81343_PlaylistManager()
	{
		super("Radio81343_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio81343.PlaylistManager.";
	}

	/**
	 * Reads the value written by setStatus and gives UNKNOWN when none is stored; a stored string
	 * that is not a constant name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio81343.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist; 
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio81343_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Every action and broadcast name starts with getActionPrefix, and each extra key shares its
	 * own common prefix.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";

	/**
	 * Builds a LOAD request with maxAge 0, which makes loadPlaylist skip its age check, so a saved
	 * playlist is accepted however old.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81343_PlaylistManager.class);
		intent.putExtra(Radio81343_PlaylistManager.EXTRA_FILENAME, filename);
		long maxAge = 0;
		intent.putExtra(Radio81343_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any onHandleIntent call, so every send below can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before validation so status queries see the work at once; a
				// null or empty filename then ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms, one day, applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// These checks run after loadPlaylist returns, so a cancel during the load
				// discards any result and reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}

				if (playlist != null) 
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						Radio81343_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without an exception.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the request goes to the final else and ends as
				// ERROR_EXPANDING with a null playlist id.
				Playlist playlist = Radio81343_PlaylistManager.getCurrentPlaylist();

				String playlistId = null;
				int filesresId = 0;
				int titlesresId = 0;
				int descriptionsresId = 0;
				int tracktypesresId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist finishedPlaylist = null;
				Resources resources = null;

				if (playlist != null)
				{
					playlistId = playlist.id;
					filesresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesresId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypesresId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag needs a non-empty filename; a null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								// An id left at 0 because its extra is absent is not a valid
								// resource id, so getStringArray throws.
								final String resFiles[] = resources.getStringArray(filesresId);
								final String resTitles[] = resources.getStringArray(titlesresId);
								final String resDescriptions[] = resources.getStringArray(descriptionsresId);
								final String resTrackTypes[] = resources.getStringArray(tracktypesresId);

								// Metadata comes from the current playlist, so only the track list
								// is taken from the resources.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								
								finishedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}

					// A cancel that reached the expander during addTracks or build is reported
					// here instead of publishing the result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (finishedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast goes out
						// and before any save.
						AudioService.onPlaylistExpanded(finishedPlaylist);

						if (finishedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio81343_PlaylistManager.setCurrentPlaylist(finishedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, finishedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save follows the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(finishedPlaylist, filename);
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
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Radio81343_PlaylistManager.getCurrentPlaylist();
				// A null current playlist or a missing filename ends in savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand handles CANCEL here, on the main thread, while the worker may still be
		// busy; when the queued CANCEL reaches onHandleIntent it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// Once the service stops, onDestroy cancels any loader or expander still pending or
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader holds the save and is left alone; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and each path
	 * leaves its own status except cancel and failure, which leave LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				// a positive maxAge rejects saved playlists older than maxAge
				long elapsed = then - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp 25 hours before then, elapsed is
				// 90,000,000, which is above maxAge, so STALE; a timestamp later than then gives a
				// negative elapsed, which is also stale.
				if (maxAge > 0 && (elapsed < 0L || elapsed > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, inside the load step, before onHandleIntent checks
				// for cancellation.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException fiex)
			{
				// FileNotFoundException is a subclass of IOException, so its handler must come
				// first for a missing file to give NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	
	
	/**
	 * Every failure path falls through to ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel or onDestroy reach this save instead of an
			// earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
				}
				catch (IOException ioex)
				{
						ioex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.Radio81343.PlaylistManager", 0);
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
	 * The broadcast includes the current status name, plus a filename for load or save errors or a
	 * playlist id for expand errors, each only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}

/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time. Each step writes a status to shared preferences, so the static queries can report
 * progress without a service instance. Results go out as local broadcasts. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save then read. Cancel intents
 * are caught in onStartCommand on the main thread. That lets them flag the running loader or
 * expander while the worker thread is still busy.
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

public class Radio73393_PlaylistManager
	extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix returns it so
	 * receivers can match on it.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73393.PlaylistManager.";
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	static public final String		BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String		BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String		BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String		BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String		BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast here can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	static public final String		PREF_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73393.PlaylistManager";
	/**
	 * setStatus stores the enum constant's name under this key, and getStatus turns it back into
	 * the enum with valueOf.
	 */
	static public final String		PREF_KEY_STATUS = "STATUS"; 

	static public final String			EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	static public final String				EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static public final String				EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * For a load, a value of zero or less turns off the age check. If the extra is absent,
	 * onHandleIntent uses one day, 24*60*60*1000 = 86,400,000 ms.
	 */
	static public final String				EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static public final String				EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static public final String				EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static public final String				EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static public final String				EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static public final String				EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static public final String				EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * In-memory copy of the last status set; broadcasts read it for EXTRA_STATUS, while the static
	 * queries read the preference copy.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;

// These get created anew with each load, save or expand
	private volatile Playlist.PlaylistLoader		playlistTask;
	private volatile Playlist.PlaylistExpander		playlistExpander;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean				cancelled;

	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist					currentPlaylist;
	
	public Radio73393_PlaylistManager()
	{
		super("Radio73393_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so the file is accepted whatever its saved timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent newIntent = new Intent(ACTION_LOAD, null, context, Radio73393_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
	    newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (newIntent);
	}

	/**
	 * Returns the playlist only if the load was not cancelled, did not fail and passed the age
	 * check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
	 * loader is cancelled or fails without throwing, the caller's LOADING status stays.
	 */
	private Playlist loadPlaylist(String filename, long maxage_millisecs)
	{
		Playlist		playlist = null;

		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask != null)
		{
			try
			{
				// The current time is read before loading, so age is measured from the start of
				// the load. Example: timestamp 1,000, now 5,000, max 3,000 gives age 4,000, which
				// is STALE.
				long	curTimeMillis = System.currentTimeMillis();

				playlistTask.load(this, filename);

				if (!playlistTask.isCancelled() && !playlistTask.hasFailed())
				{
					long		agemillisecs = curTimeMillis - playlistTask.timestamp;
					
					// A non-positive max age accepts a playlist of any age
					if (maxage_millisecs <= 0 || (agemillisecs >= 0 && agemillisecs <= maxage_millisecs))
					{
						playlist = playlistTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// sends LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}

	/**
	 * With no stored key the result is UNKNOWN. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return (status);
	}

	public static String getActionPrefix()
	{
		return (INTENT_ACTION_PREFIX);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success it broadcasts SAVED with the filename and returns early. A null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			if ((playlistTask = new Playlist.PlaylistLoader(playlist)) == null)
				return;
			try
			{
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent			intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
	
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newstatus)
	{
		status = newstatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, newstatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent	intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}	
	
	static boolean isExpanding(ContextWrapper context)
	{
	    return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks use the persisted status, so they reflect the last status written to the
	 * preference file.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus	status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus	status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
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
		// A save in progress is left alone; a pending or running load is only marked cancelled,
		// and the expander is cancelled through its own method.
		if (status != PlaylistStatus.SAVING && playlistTask != null &&
				(playlistTask.isPending() || playlistTask.isRunning()))
			playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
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
				String		filename = null;
				long		maxage_millisecs = 0;
				Playlist	playlist;
				
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the intent lacks the extra;
				// createLoadIntent always sets it to 0.
				maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxage_millisecs);
				// Any of three cancel signals wins over the load result and is reported as
				// CANCELLED_LOADING.
				if (cancelled || (playlistTask != null && playlistTask.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// The broadcast's status explains the null: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader stopped without throwing.
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(Radio73393_PlaylistManager.EXTRA_STATUS, status.name());
					intent2.putExtra(Radio73393_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
				else if (playlist != null)
				{
					Intent	intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so a receiver calling
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					intent2.putExtra(Radio73393_PlaylistManager.EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later setCurrentPlaylist does not change the source
				// during this expansion.
				Playlist	sourcePlaylist = currentPlaylist;
				Playlist	playlist = null;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String		playlist_id = sourcePlaylist.id;
				// Each id defaults to 0 when absent. getStringArray throws
				// Resources.NotFoundException for an id that is not found, so the intent must
				// carry all four.
				int			files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int			titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int			descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int			track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String		filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename. A null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean		save_after_expanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null)
						{
							String[] filesarray = resources.getStringArray(files_res_id);
							String[] titlesarray = resources.getStringArray(titles_res_id);
							String[] descriptionsarray = resources.getStringArray(descriptions_res_id);
							String[] tracktypesarray = resources.getStringArray(track_types_res_id);
	
							playlistExpander.name = sourcePlaylist.name;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlist = playlistExpander.addTracks(filesarray, titlesarray, descriptionsarray, tracktypesarray).build();
						}
					}
				}
				
				// Cancellation is checked after build, so a cancel during expansion throws away
				// the built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else if (playlist != null)
				{
					Intent		intent2;
					setStatus(PlaylistStatus.EXPANDED);
					// This handler gets the expanded playlist. currentPlaylist is replaced by it
					// just after.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					// The save comes after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (save_after_expanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null currentPlaylist or filename and reports
				// ERROR_SAVING in either case.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so it can flag work
		// the worker thread is doing. The cancel intent is still passed to super and later reaches
		// onHandleIntent, which ignores it.
		if	(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistTask != null)
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
}

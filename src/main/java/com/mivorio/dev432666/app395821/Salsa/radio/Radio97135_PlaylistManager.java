/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with track arrays read from resources, saves it, or cancels. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so the static helpers can read
 * progress from any component. Each step reports its outcome by local broadcast, carrying the
 * filename, playlist id or status. The static loadedPlaylist links the steps: a load fills it, an
 * expand reads it and then replaces it, and a save writes it out. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread is
 * using.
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

public class Radio97135_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set for each expand request; a cancel() on it from the main thread stops the expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every caller in the process, not by one service instance: load and expand replace
	 * it, save reads it, and the static getters and setters expose it.
	 */
	private static Playlist loadedPlaylist;
    
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request in onStartCommand; a load tests it after loading, and an expand
	 * tests it before starting.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before onHandleIntent, so every broadcast path can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio97135_PlaylistManager()
	{
        // IntentService uses this name for its worker thread.
        super(Radio97135_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit; without
	 * that extra, onHandleIntent would use DEFAULT_MAX_AGE.
	 */
	static Intent newLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97135_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// No age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null on cancel, failure, staleness or a read error; the status it
	 * sets tells those cases apart, and on success AudioService learns of the playlist before the
	 * caller broadcasts.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliseconds)
	{
		loader = new Playlist.PlaylistLoader(); 
		Playlist playlist = null;
		
		if (null != loader)
		try
		{
			// Taken before the read, so a slow load does not add to the measured age.
			long now = System.currentTimeMillis();
			
			loader.load(this, file);

			// Returns null without changing the status, which stays LOADING; onHandleIntent then
			// reports CANCELLED_LOADING for a cancel, or NOT_LOADED with status LOADING for a
			// failure.
			if ( loader.isCancelled() || loader.hasFailed() )
			{
				return playlist;
			}
			
			long ts = loader.timestamp;
			long age = now - ts;

			// A max of 0 skips the check. With a max of 60,000 and a file stamped 100,000 ms
			// before now, the age of 100,000 exceeds it and gives STALE; a stamp later than now
			// gives a negative age, which is also STALE.
			if ( maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds) )
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		}
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so this catch must come first to report
            // NOT_FOUND apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
        } 
		
		return playlist;
	}

	/**
	 * Reads what setStatus committed, so any component can check progress without binding; the
	 * result is UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( null != sharedPrefs && sharedPrefs.contains(PREFS_STATUS_CURRENT) )
		{
			result = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS_CURRENT, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}	

	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to path through a loader built around it. A null playlist, a null or
	 * empty path, or an IOException each end as ERROR_SAVING with an error broadcast naming the
	 * path; success broadcasts SAVED with the path.
	 */
	private void savePlaylist(Playlist playlist, String path)
	{
		if ( null != playlist && null != path && !"".equals(path) )
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if ( null != loader )
			{
				try
				{
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, path);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error report below, which every other path reaches.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns;
	 * callers set the status before each broadcast so that EXTRA_STATUS carries it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( null != sharedPrefs )
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( null != editor )
			{
				editor.putString(PREFS_STATUS_CURRENT, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status together with whichever of filename and id is non-null; receivers
	 * tell the failed step apart by the status, for example ERROR_SAVING or CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String uniqueId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( null != filename )
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( null != uniqueId )
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, uniqueId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus actualStatus = readStatus(context);
		return (PlaylistStatus.LOADING == actualStatus || PlaylistStatus.EXPANDING == actualStatus);
	}
	
	/**
	 * EXPANDING also counts as saving here, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus actualStatus = readStatus(context);
		return (PlaylistStatus.SAVING == actualStatus || PlaylistStatus.EXPANDING == actualStatus);
	}
	
	// -----------------------------------------------------------------------------------------------
	// Service callbacks
	// -----------------------------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone, so a file write in progress is not marked
		// cancelled when the service stops.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( null != loader && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status.
		if ( null != expander && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one request at a time in arrival order. Each branch first sets a
	 * working status, then a final status, and then sends a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( null != intent )
		{
			String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies when the request has no age extra; newLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if ( null != filename && !"".equals(filename) )
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over any result: a playlist loaded just before a cancel is
					// dropped and reported as CANCELLED_LOADING.
					if ( cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( null != playlist )
					{
						if ( null != playlist )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getLoadedPlaylist find it.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here comes from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without setting one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist stored by an earlier load or setter; without
				// one, it ends in ERROR_EXPANDING with no id.
				Playlist shallowPlaylist = loadedPlaylist;
				if ( null != shallowPlaylist )
				{
					String uniqueId = shallowPlaylist.id;
					
					int files = 0;
					int titles = 0;
					int descriptions = 0;
					int trackTypes = 0;
					String filename = null;
					boolean doSave = false;

					Playlist playlist = null;

					// The volatile flag is read once, before any work starts.
					boolean cancelled = this.cancelled;
					
					// Resource ids of the four string arrays, each 0 when absent.
					files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since only the empty string is excluded;
					// savePlaylist then reports ERROR_SAVING.
					doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shallowPlaylist.id);
						playlist = null;
						return;
					}
					else if ( shallowPlaylist != null )
					{
						Resources resources = getResources();
						if ( null != resources )
						{
							// The expander starts with the shallow playlist's id and name, and its
							// other metadata is copied below, so the built playlist keeps them.
							expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.name);

							final String[] playlistFiles = resources.getStringArray(files);
							final String[] playlistTitles = resources.getStringArray(titles);
							final String[] playlistDescriptions = resources.getStringArray(descriptions);
							final String[] playlistTrackTypes = resources.getStringArray(trackTypes);
							if ( null != expander )
							{
								expander.author = shallowPlaylist.author;
								expander.imageUrl = shallowPlaylist.imageUrl;
								expander.description = shallowPlaylist.description;
								expander.link = shallowPlaylist.link;
								playlist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// A cancel that arrives during addTracks or build is checked only after them,
					// and any built playlist is then discarded.
					if ( null != expander && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, uniqueId);
					}
					else if ( null != playlist )
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the playlist before loadedPlaylist is replaced and
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on the same thread after the EXPANDED broadcast, so SAVING
						// and then SAVED or ERROR_SAVING follow EXPANDED.
						if ( doSave )
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, uniqueId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				// savePlaylist reports ERROR_SAVING itself when loadedPlaylist or the filename is
				// null.
				setStatus(PlaylistStatus.SAVING);
				String uri = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, uri);
			}
			else
			{
				// Cancellation is handled in onStartCommand
				if ( ACTION_CANCEL.equals(intent.getAction()) )
				{
					;
				}
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, before it is queued for the worker, so a
	 * cancel takes effect while an earlier load or expand is still running; super still queues the
	 * cancel intent, which reaches the empty branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( null != intent && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;

			if ( null != loader )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ( null != expander )
			{
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any running expander once more.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Shared by actions and broadcasts; getActionPrefix and getPrefix return it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager";

	/**
	 * Extras use a different prefix from actions.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Used only when a LOAD request carries no age extra.
	 */
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS * 1;
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private static final String PREFS_STATUS_CURRENT = "STATUS";

	// Members the screen calls, over loadedPlaylist, newLoadIntent, getActionPrefix and readStatus
	static Intent getLoadIntent(Context context, String filename) {
		return newLoadIntent(context, filename);
	}

	/**
	 * Returns the same static reference as getLoadedPlaylist.
	 */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Has the same effect as setLoadedPlaylist.
	 */
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static String getPrefix() {
		return getActionPrefix();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		return readStatus(context);
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean isRunning(ContextWrapper context) {
		return isLoading(context);
	}
}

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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * caught in onStartCommand on the main thread, so it can reach the loader or expander while
 * another intent is being handled.
 */
public class Radio264101_PlaylistManager extends IntentService {
	
	//*****************************
	//***** Intent definitions *****
	//*****************************
	
	// Action to load playlist
	private static final String ACTION_LOAD = String.format("%saction.LOAD", Radio264101_PlaylistManager.getPrefix());
	
	//***************************
	//***** Intent arguments *****
	//***************************
	
	// Filename to load the playlist from or save it to
	private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	
	// Maximum age (in milliseconds) that a playlist can be before it is considered stale
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Resource ID of the string array that contains the names of the audio files
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID of the string array that contains the audio item titles
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID of the string array that contains the audio item descriptions
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID of the string array that contains the audio item types
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Whether the expanded playlist is saved to the given filename
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status of the manager, sent with broadcasts
	private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	
	// Identifier of the playlist, sent with broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, and EXPAND and SAVE both read it.
	 */
	private static Playlist loadedPlaylist;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;
	
	// Indicates if the task has been cancelled
	private volatile boolean cancelled;
	
	// Current loader
	private volatile Playlist.PlaylistLoader loader;
	
	// Current expander
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio264101_PlaylistManager() {
		super("Radio264101_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a playlist of any age is used.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264101_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return pl;
		}
		
		try {
			// Time is taken before loading, so however long the load takes does not add to the
			// playlist's age.
			long currentTimeMillis = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			}
			
			// A negative age means the saved timestamp is later than now, and it counts as stale
			// like an overage one. Example: maxAgeMillis 86,400,000 and age 90,000,000 gives
			// STALE.
			long ageMillis = currentTimeMillis - loader.timestamp;
			if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// Pass the loaded playlist on to the audio service
			AudioService.onPlaylistLoaded(pl);
			
			return pl;    
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/**
	 * Reads the status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences file is named by the prefix minus its trailing dot, the same name
		// setStatus writes to. A stored name that is not a PlaylistStatus constant makes valueOf
		// throw IllegalArgumentException.
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(Radio264101_PlaylistManager.getPrefix().substring(0, Radio264101_PlaylistManager.getPrefix().length()-1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns the prefix of the manager's actions and broadcasts.
	 * @return Prefix of the manager's actions and broadcasts.
	 */
	public static String getPrefix() {
		// The trailing dot is required. Action and broadcast names append to it, and the
		// preferences file name strips it.
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to the specified file.
	 * @param playlist Playlist to save.
	 * @param filename Filename of playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Parametre check
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Launch the intent to broadcast that the playlist has been saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Radio264101_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the static is... helpers see the new status before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(Radio264101_PlaylistManager.getPrefix().substring(0, Radio264101_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio264101_PlaylistManager.getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Radio264101_PlaylistManager.readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Radio264101_PlaylistManager.readStatus(wrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) return true;
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Radio264101_PlaylistManager.readStatus(wrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless we're saving, stop a loader that is still at work
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can deliver a null intent, and it is ignored.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoadingOrExpanding is already
			// true while the request is being validated.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, one day.
			// createLoadIntent always sets 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist pl = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after the load and takes precedence. A playlist that did
			// load is then discarded, and loadedPlaylist is not changed.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (pl != null) {
				// Broadcast an update to indicate that a playlist has been loaded
				if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio264101_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is assigned before the broadcast, so receivers calling
					// getLoadedPlaylist get the new playlist.
					Radio264101_PlaylistManager.loadedPlaylist = pl;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// No playlist was loaded, indicate this to any receivers
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio264101_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the
				// loader failed without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		
		// Must equal getPrefix() + "action.EXPAND".
		final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.action.EXPAND";
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist pl = null;
			
			// Expansion starts from the static playlist, so it needs an earlier successful load or
			// a setLoadedPlaylist call.
			final Playlist sourcePlaylist = Radio264101_PlaylistManager.loadedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = sourcePlaylist.id;
			// A missing resource ID defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String tmpFilename = intent.getStringExtra(EXTRA_FILENAME);
			final String filename = tmpFilename;
			
			boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename turns off saving. A null filename passes this check, and
			// savePlaylist then rejects it with ERROR_SAVING.
			saveAfterExpanding = (!("".equals(filename))) && saveAfterExpanding;
			
			// Only CANCEL sets this flag, and nothing in this class clears it.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				pl = null;
				return;
			}
			else if (sourcePlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						
						// Carry the source playlist's settings over to the expanded one
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.description = sourcePlaylist.description;
						currentExpander.author = sourcePlaylist.author;
						currentExpander.imageUrl = sourcePlaylist.imageUrl;
						currentExpander.category = sourcePlaylist.category;
						pl = currentExpander.addTracks(files, titles, descriptions, types).build();
					}
					else {
						pl = null;
					}
				}
				else {
					pl = null;
				}
			}
			else {
				pl = null;
			}
			
			// A cancelled expander wins over any result: the expanded playlist is dropped and
			// loadedPlaylist is kept.
			if ((expander != null) && expander.isCancelled()) {
				// The expander was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Pass the expanded playlist on to the audio service
				AudioService.onPlaylistExpanded(pl);
				
				// Broadcast an update to indicate that a playlist has been expanded
				if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio264101_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on the expanded playlist replaces the source. A later SAVE writes
					// it, and a later EXPAND starts from it.
					Radio264101_PlaylistManager.loadedPlaylist = pl;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					// Saving happens after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(pl, filename);
				}
			}
			else {
				// An error occurred, send a broadcast
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		final String ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.action.SAVE";
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves the static playlist. If none is loaded, the result is ERROR_SAVING.
			savePlaylist(Radio264101_PlaylistManager.loadedPlaylist, filename);
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.action.CANCEL";
			// The CANCEL intent is still passed to super below and queued. In onHandleIntent it
			// matches no action and is ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					// The state is set directly, so loader.isCancelled() is true when
					// onHandleIntent checks it after loading.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	// Member the screen calls, over createLoadIntent
	static Intent getLoadIntent(Context context, String filename) {
		return createLoadIntent(context, filename);
	}
}

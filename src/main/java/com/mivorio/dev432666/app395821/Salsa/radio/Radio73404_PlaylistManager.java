/*
 * Background service that loads, expands and saves the app's playlist, handling one queued intent
 * at a time on the IntentService worker thread and reporting each outcome by local broadcast.
 * onHandleIntent dispatches on the action to loadPlaylist, savePlaylist or the expand branch. Each
 * sets a PlaylistStatus that is kept in a volatile field and also written to private preferences,
 * so the static getStatus helpers can read it without a service instance. The current playlist
 * lives in the static loadedPlaylist, shared through its getter and setter. Cancel intents are
 * acted on in onStartCommand on the main thread, so they reach a loader or expander that is still
 * busy.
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
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73404_PlaylistManager extends IntentService {

	private static final String PREFERENCES_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager";
	private static final String SETTING_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance of the service and by other classes through getLoadedPlaylist and
	 * setLoadedPlaylist. It is replaced after each successful load or expansion, before the
	 * matching broadcast goes out.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these fields on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared. Load and expand intents handled later by this
	 * instance therefore end as cancelled; save intents do not check it.
	 */
	private volatile boolean cancelled;	
	
	/**
	 * Set in onCreate, which the framework runs before any intent is delivered, so every broadcast
	 * path can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio73404_PlaylistManager() {
		super("Radio73404_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio73404_PlaylistManager.class);
	    result.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
	    // fall back to one day.
	    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return result;
	}	
	
	/**
	 * Load the given playlist file; return null if not found, stale or not loaded successfully
	 * @param maxAge maximum age of playlist in milliseconds (to prevent loading a stale playlist); use 0 or less to load regardless of age
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new PlaylistLoader();
		Playlist playlist = null;		
		if (loader!=null) {
			try {
				// Taken before load, so the age counts from when the request started, not from
				// when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);							
				// A cancelled or failed load returns null without touching the status, which stays
				// at the LOADING set by onHandleIntent.
				if (!loader.isCancelled()&&!loader.hasFailed()) {
					long age = now-loader.timestamp;				
					// Example: maxAge 86400000 and a timestamp two days old give an age of
					// 172800000, so the playlist is STALE. A timestamp in the future gives a
					// negative age and is also STALE. With maxAge 0, neither test runs.
					if (maxAge>0&&(age<0||age>maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores the playlist in loadedPlaylist
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;				
	}

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN when nothing is stored yet.
	 * setStatus stores a constant's name, which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences!=null&&preferences.contains(SETTING_STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73404.PlaylistManager.";
	}	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}	

	/**
	 * Save playlist to given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast, and no loader is made.
		if (playlist==null||filename==null||"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else
			setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);
		if (loader==null)
			return;
		// On success the method returns right after the SAVED broadcast. An IOException falls
		// through to the ERROR_SAVING status and error broadcast below.
		try {
			loader.save(this, filename);							
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);				
			return;        
		} catch (final IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * Updates both the field and the stored copy. commit writes synchronously, so a getStatus call
	 * made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor!=null) {
				editor.putString(SETTING_STATUS, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Sends the current status, so callers must set the failure status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they work from any context, with no service
	 * instance needed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a pending or running loader as cancelled unless the status is SAVING, and cancels a
	 * pending or running expander.
	 */
	@Override public void onDestroy() {
		if (status!=PlaylistStatus.SAVING&&loader!=null&&(loader.isPending()||loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		if (expander!=null&&(expander.isRunning()||expander.isPending()))
			expander.cancel();   
		super.onDestroy();
	}    	

	@Override protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// load playlist if requested
				if (filename!=null&&!"".equals(filename)) { 
					// loadPlaylist leaves its outcome in status (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and the NOT_LOADED broadcast below passes it on. A loader
					// that failed without throwing leaves LOADING.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel may arrive during the load; any of these three checks turns the
					// result into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled&&
							(loader==null||!loader.isCancelled())&&
							(expander==null||!expander.isCancelled())) {

						if (playlist!=null) {
							if (playlist!=null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getLoadedPlaylist
								// get this playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);								
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					// A null or empty filename fails the load before any file is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load, expansion or
				// setLoadedPlaylist. With none, it ends in ERROR_EXPANDING and the broadcast
				// carries no filename or id.
				Playlist playlist = loadedPlaylist;
				if (playlist!=null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// The four resource ids name string arrays, which are passed in this order to
					// addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not the empty string, so the flag is still read;
					// savePlaylist then fails with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel received before this point ends the request before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist!=null){
						Resources resources = getResources();
						if (resources!=null) {
							expander = new PlaylistExpander(playlist.id, playlist.name); 
							if (expander!=null) {
								String[] files = resources.getStringArray(filesResId); 
								String[] titles = resources.getStringArray(titlesResId); 
								String[] descriptions = resources.getStringArray(descriptionsResId); 
                                String[] types = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expanded = expander.addTracks(files, titles, descriptions, types)
										.build(); 
							}
						}
					}
					// Checked after build, so a cancel that lands during expansion discards the
					// result instead of reporting it.
					if (expander!=null&&expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
						if (expanded!=null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist first; then loadedPlaylist
							// is replaced and the broadcast sent, and only after that is the
							// playlist saved, when requested.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded!=null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcast);								
							}
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);    
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}    

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel reaches
	 * the loader and expander while onHandleIntent may still be working with them. super still
	 * queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int localStartId) {
		if (intent!=null) {
			final String action = intent.getAction();		
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null)
					loader.state=LoaderState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();															
			}
		}
		return super.onStartCommand(intent, flags, localStartId); 
	}			
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Outcomes are announced through
 * LocalBroadcastManager. The static currentPlaylist links the actions: load sets it, expand reads
 * and replaces it, and save writes it out. Cancel intents are caught in onStartCommand on the main
 * thread, which sets volatile flags and cancels the active loader or expander; the worker checks
 * these after each step.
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

public class Radio85199_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are named as ACTION_PREFIX plus a suffix, and extra keys as
	 * EXTRA_PREFIX plus a suffix. The two prefixes differ, so receivers must read extras with
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager";
	
	private static final String ACTION_CANCEL = ".action.CANCEL";
	private static final String ACTION_EXPAND = ".action.EXPAND";
	private static final String ACTION_LOAD = ".action.LOAD";
	private static final String ACTION_SAVE = ".action.SAVE";
	
	private static final String BROADCAST_ERROR = ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = ".extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = ".extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Key inside the PREFS_NAME preferences that holds the PlaylistStatus constant's name()
	 * string.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Same string as ACTION_PREFIX, so getActionPrefix() followed by a suffix without its leading
	 * dot yields the action and broadcast names built here.
	 */
	static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager";
	
   	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread. loader and expander hold the running job so
	 * a cancel can reach it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives any single service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context  context, String filename) {
	    final Intent intent = new Intent(
	    		ACTION_PREFIX + ACTION_LOAD, null,
	    		context, Radio85199_PlaylistManager.class);
	    intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Cancel
	 * and failure leave status at LOADING; the other cases set it. Example: maxAgeMillis 86400000
	 * and a timestamp two days old gives age 172800000, which is above the limit, so STALE and
	 * null. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loaderTmp = new 
			Playlist.PlaylistLoader();
		// Published in the field before load() runs so a cancel arriving meanwhile can mark this
		// loader cancelled.
		loader = loaderTmp;
		if (loader == null)
			return playlist;
		try {
			// now is read before loading, so age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			final long age = now - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent stores it and
				// sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers outside the worker see progress. Returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
    			Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(KEY_STATUS)) {
    			String statusName = sharedPreferences.getString(KEY_STATUS,
    					PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
		return status;		
	}

	/**
	 * Equal to ACTION_PREFIX plus a dot.
	 */
	public static String getActionPrefix() {
    	return PREFS_NAME + ".";
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Fails with ERROR_SAVING and an error broadcast, which carries the filename even when it is
	 * null, if the playlist is null, the filename is null or empty, or save throws. On success it
	 * sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
			if (playlist != null) {
				if (filename != null) {
					if (!"".equals(filename)) {
						setStatus(PlaylistStatus.SAVING);
						// Save the playlist.
						loader = new Playlist.PlaylistLoader(playlist);
						if (loader == null)
							return;
						try {
							loader.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
							final Intent intent = new Intent();
							intent.setAction(ACTION_PREFIX +
									BROADCAST_PLAYLIST_SAVED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_PREFIX +
									EXTRA_FILENAME, filename);
				  			broadcastManager.sendBroadcast(intent);
				  			return;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
			this.status = status;
	    	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
	    			Context.MODE_PRIVATE);
	    	if (sharedPreferences != null) {
	    		SharedPreferences.Editor editor = sharedPreferences.edit();
	    		if (editor != null) {
	    			editor.putString(KEY_STATUS, status.name());
	    			editor.commit();
	    		}
	    	}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true while EXPANDING, because an expand request can go on to savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}	
	
	// Instantiates the IntentService, naming the service-handling thread.
	public Radio85199_PlaylistManager() {
		super("Radio85199_PlaylistManager");
	}
	
	/**
	 * Every error broadcast carries the current status name, so receivers can tell a cancel from a
	 * failure. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX +
				BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS,
				status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME,
					filename);
		if (expandedPlaylistId != null)
			intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID,
					expandedPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Package methods.
	 */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Overrides.
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager. It is set in onCreate, which the service
		// lifecycle runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched. Otherwise a pending or running
		// loader is marked CANCELLED. A pending or running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
			if (loader != null &&
				(loader.isPending() ||
				loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		if (expander != null)
			if (expander.isPending() ||
					expander.isRunning()) {
				expander.cancel();
				}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The service can be handed a null intent, for example on restart; it is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ((ACTION_PREFIX +
				ACTION_LOAD).equals(action)) {
			// Load action
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PREFIX +
					EXTRA_FILENAME);
			// Defaults to one day when the extra is absent. createLoadIntent sends 0, which
			// disables the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX +
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null &&
				!"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns and wins over any result, even a
				// loaded playlist; it is reported as an error with CANCELLED_LOADING.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX +
							BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PREFIX +
							EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PREFIX +
							EXTRA_PLAYLIST_ID, playlist.id);
		  			broadcastManager.sendBroadcast(broadcast);
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX +
							BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed or was cancelled.
					broadcast.putExtra(EXTRA_PREFIX +
							EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_PREFIX +
							EXTRA_FILENAME, filename);
		  			broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((ACTION_PREFIX +
				ACTION_EXPAND).equals(action)) {
			// Expand action.
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist that is already loaded; without one the result is
			// ERROR_EXPANDING and an error without an id.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist != null) {
				final String playlistId = oldPlaylist.id;
				Playlist playlist = null;
				// Each of the four resource ids is passed to getStringArray below, so the sender
				// must supply all of them.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX +
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX +
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX +
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX +
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX +
						EXTRA_FILENAME);
				// False when the filename is empty or the flag is absent. A null filename passes
				// the empty check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_PREFIX +
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the old id and name and copies shuffle,
						// repeat, description and author; only its tracks come from the resource
						// arrays.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.shuffleMode =  oldPlaylist.shuffleMode;
							expander.description =  oldPlaylist.description;
							expander.repeatMode =  oldPlaylist.repeatMode;
							expander.author =  oldPlaylist.author;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that lands during the build discards the result and is reported as
				// CANCELLED_EXPANDING with the old id.
				if (expander != null &&
					expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the expanded playlist before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX +
								BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist
						// through the static getters.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PREFIX +
								EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else  {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((ACTION_PREFIX +
				ACTION_SAVE).equals(action)) {
			// Save action.
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_PREFIX +
							EXTRA_FILENAME));
		} else if ((ACTION_PREFIX +
				ACTION_CANCEL).equals(action)) {
			// Cancel action is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The cancel intent is still passed to super and queued,
		// and onHandleIntent does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX +
					ACTION_CANCEL).equals(action)) {
				// Cancel action.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still pending or running.
				this.stopSelf();
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Members the screen calls, over currentPlaylist, getActionPrefix and getStatus
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static void setPendingPlaylist(Playlist playlist) {
		// Replaces the playlist that a later expand or save acts on.
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return getActionPrefix();
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean isRunning(ContextWrapper context) {
		return isLoadingOrExpanding(context);
	}

	static boolean isSaving(ContextWrapper context) {
		// Also true during EXPANDING, since it delegates to isSavingOrExpanding.
		return isSavingOrExpanding(context);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through local broadcasts. A load reads a saved playlist and rejects it as
 * stale if it is older than the requested age. On success the playlist is kept in the static
 * lastPlaylist. An expand builds a larger playlist from lastPlaylist plus four string-array
 * resources and can then save it, and a save writes lastPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, which lets the static helpers
 * answer status queries without a running service. Cancel requests act at once on the main thread
 * in onStartCommand.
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

public class Radio73391_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix while extra keys use EXTRA_PREFIX, so a receiver must
	 * build each kind of key from the right one.
	 */
	private static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Preferences
	private static final String PREFERENCES_PLAYLIST_MANAGER = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	// 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last written status. broadcastError reports it and onDestroy checks
	 * it, so writeStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so after a save it holds the loader that did the
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives single intents and service instances and is readable
	 * through the static accessors.
	 */
	private static Playlist lastPlaylist;
	
	public Radio73391_PlaylistManager() {
		super("Radio73391_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file loads
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73391_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the load was cancelled or failed, the file is missing or unreadable, or the
	 * saved copy is stale. Only a fresh playlist reaches AudioService. A cancel or failure that
	 * throws nothing writes no status, so LOADING from the caller remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadRequestTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check whether the saved playlist is too old
					long age = loadRequestTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}
	
	/**
	 * Reads what writeStatus persisted, so it reflects work done by any service instance. An
	 * absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	public static String getPrefix() {
		return PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Null or empty input gives ERROR_SAVING with nothing written. Otherwise the status goes to
	 * SAVING, then either to SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or to
	 * ERROR_SAVING with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit blocks the worker thread until the value is written to storage.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the status field, not from a parameter. A null filename or
	 * playlist id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both statuses are written at the start of the matching action in onHandleIntent and replaced
	 * when that action ends.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a reference to the LocalBroadcastManager
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the loader and expander while the worker is busy. super still queues the intent, and
		// onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag that the activity was cancelled
				cancelled = true;
				// Cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expanding
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// If we are currently busy loading or preparing a playlist
		//	then cancel loading and/or preparing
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
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written first so that isLoadingOrExpanding reports the load from here on, even if
			// the filename check below fails.
			writeStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The cancel check comes before the success check. So a playlist that loaded, and was
			// already handed to AudioService, is still reported as CANCELLED_LOADING if a cancel
			// arrived meanwhile.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist changes only on a successful load that was not cancelled.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from lastPlaylist, set by an earlier load, expand or setter.
			// Without it the request fails at once.
			Playlist currentPlaylist = lastPlaylist;
			if (currentPlaylist == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			boolean saveAfterExpanding = false;
			String playlistId = currentPlaylist.id;
			// Defaults to 0 when the extra is missing. getStringArray throws
			// Resources.NotFoundException for id 0, so callers must pass all four array ids.
			int neworkStreamsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int neworkStreamTitleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int neworkStreamDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int neworkStreamTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes this test, so the save flag is read and savePlaylist
			// later reports ERROR_SAVING. Only an empty filename turns saving off.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist playlist = null;
			if (cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so that a cancel on the main thread can reach it while
					// tracks are added.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(neworkStreamsResId);
						String[] titles = resources.getStringArray(neworkStreamTitleResId);
						String[] descriptions = resources.getStringArray(neworkStreamDescriptionsResId);
						String[] trackTypes = resources.getStringArray(neworkStreamTrackTypesResId);
						// Carry the current playlist's settings over to the expanded one
						Playlist.PlaylistExpander playlistExpander = expander;
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.imageUrl = currentPlaylist.imageUrl;
						playlistExpander.category = currentPlaylist.category;
						playlist = 
								playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// Catches a cancel that arrived while the playlist was built, before the playlist
			// replaces lastPlaylist or reaches AudioService.
			if (expander != null) {
				if (expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			if (playlist != null) {
				writeStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING, then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist writes SAVING again itself. It saves whatever lastPlaylist holds at
			// this moment.
			writeStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	// Members the screen calls, over lastPlaylist and readStatus
	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean hasPlaylist(ContextWrapper context) {
		// Reads only the persisted status, not lastPlaylist, so it returns false once a load has
		// finished, even when lastPlaylist is set.
		return isLoadingOrExpanding(context);
	}

	static Playlist getPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Same field as setLastPlaylist. A playlist set here is the one that ACTION_EXPAND and
	 * ACTION_SAVE work on.
	 */
	static void setPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		return readStatus(context);
	}

	/**
	 * Stays true only until another action writes a new status.
	 */
	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}
}

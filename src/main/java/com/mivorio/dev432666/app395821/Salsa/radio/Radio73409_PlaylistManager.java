/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each result
 * to the app through local broadcasts. Callers start it with load, expand, save or cancel actions,
 * and the worker thread handles them one at a time in onHandleIntent. A cancel is also acted on at
 * once on the main thread, by flagging the loader and expander that are in use. Each step writes
 * its PlaylistStatus both to a field and to shared preferences, so other components can poll
 * progress through the static status queries. The last loaded or expanded playlist stays in a
 * static field that later expand and save actions work on.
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

public class Radio73409_PlaylistManager extends IntentService {
	/**
	 * The action names use this prefix, while the broadcast and extra names are built from
	 * PACKAGE_PREFIX, so receivers must match those full strings.
	 */
	static final String PREFIX
		= "com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.";
	static final String PACKAGE_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.";
	static final String BROADCAST_PREFIX
		= PACKAGE_PREFIX + "Radio73409.PlaylistManager.broadcast.";
	static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL",
		ACTION_LOAD = PREFIX + "action.LOAD",
		ACTION_EXPAND = PREFIX + "action.EXPAND",
		ACTION_SAVE = PREFIX + "action.SAVE",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String STATUS_PREFS = PACKAGE_PREFIX + "Radio73409.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * One day in milliseconds, the default maximum cache age for a load intent that carries no
	 * max-age extra.
	 */
	public static final long ONE_DAY = 86400000L;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy and broadcastError read it, and
	 * onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a cancel action and read by the worker after a load or before an
	 * expansion; once set it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by a new loader on each load or save, so a cancel only reaches the loader of the
	 * step now running.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcaster; 

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	public Radio73409_PlaylistManager() {
		super("Radio73409_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster =
			LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so destroying the service does not mark a save
		// in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning()))
		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() ||
			playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents one by one, so a cancel that waited in the queue
			// would arrive only after the load or expansion it should stop. It is therefore
			// handled here, before queuing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued as well and later reaches the empty cancel branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	//  Static methods to create intents to invoke the service
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio73409_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	   	//  Max age of 0 tells loader to load file regardless of age
	    intent.putExtra(EXTRA_MAX_AGE, 0L);
	    return intent;
	}

	/**
	 * Static, so it outlives any single service instance while the process lives, and other
	 * components can read it between actions.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service and returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			STATUS_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()); 
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try
			{
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				final long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled()) {
					return result;
				} else if (playlistStore.hasFailed()) {
					return result;
				} else {
					final long age = (currentTime - playlistStore.timestamp);
					// A max age of 0 or less skips the check. A timestamp in the future, which
					// gives a negative age, counts as stale. For example, with maxAge 86400000,
					// currentTime 100000000 and timestamp 10000000, the age is 90000000, which is
					// above the limit, so the result is STALE and null.
					if ((maxAge > 0) &&
							((age < 0) || 
							(age > maxAge))) {
						//  The cached playlist is too old.
						setStatus(PlaylistStatus.STALE);
						return result;
					} else {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the worker sends any
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// A cancelled or failed load returns null without setting a status, so the status
				// stays LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast, with no attempt to write the file.
		if ((playlist != null) && (filename != null) &&
			((new String("")).equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore =
				new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio73409_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which kind of failure happened, for example NOT_FOUND
		// compared with CANCELLED_LOADING.
		intent.putExtra(Radio73409_PlaylistManager.EXTRA_STATUS,
			status.name());
		if (filename != null) {
			intent.putExtra(Radio73409_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio73409_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    final long maxAge = 
			    	intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns. A cancelled load reports
				// CANCELLED_LOADING as an error, not as a playlist-not-loaded broadcast.
				if (cancelled ||
					((playlistStore != null) && playlistStore.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist == null) {
						final Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// if the loader failed without throwing.
						playlistNotLoaded.putExtra(EXTRA_STATUS,
							status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoaded);
					} else {
						if (playlist != null) {
							final Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							currentPlaylist = playlist; 
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each of the four array resource ids defaults to 0 when absent, so a caller
					// must supply all of them for getStringArray to find the arrays.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename other than the
					// empty string.
					final boolean saveAfterExpanding = !("".equals(
							intent.getStringExtra(EXTRA_FILENAME))) &&
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Only a cancel that arrived before this point is seen here. A cancel during
					// expansion is detected through the expander below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources =
								getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources
									.getStringArray(filesResId);
								final String[] titles = resources
									.getStringArray(titlesResId);
								final String[] descriptions = resources
									.getStringArray(descriptionsResId);
								final String[] types = resources
									.getStringArray(typesResId);
								// The expanded playlist keeps the metadata of the current
								// playlist, with its tracks built from the resource arrays.
								playlistExpander.link = playlist.link;
								playlistExpander.folder = playlist.folder;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					if (((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist;
							// currentPlaylist below takes the expanded one too.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the optional save below,
								// so savePlaylist writes the expanded version.
								currentPlaylist = expandedPlaylist;
								playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
								broadcaster.sendBroadcast(playlistExpanded);
							}
							if (saveAfterExpanding) {
								// The save runs only after the expanded broadcast, and it sets the
								// status from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// An expand request with no current playlist, such as one made before any load
					// succeeded, fails with no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, which is the last loaded or expanded one, or
				// null if neither has happened.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}

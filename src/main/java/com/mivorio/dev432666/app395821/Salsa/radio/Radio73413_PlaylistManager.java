/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * file under an age limit, expands the shared loaded playlist with tracks from string-array
 * resources, and saves a playlist. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so static helpers such as isLoading can query it from other components. Each
 * outcome is reported by a local broadcast whose action begins with ACTION_PREFIX. The last loaded
 * or expanded playlist is kept in a static field that expand and save read, so a load must succeed
 * first. Cancel requests arrive through onStartCommand on the main thread and reach the worker
 * through volatile fields.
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

public class Radio73413_PlaylistManager extends IntentService {

	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.";
	private static final String SETTINGS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX
			+ "action.CANCEL";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "action.EXPAND";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST_ARCTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Shared by every instance and by the static accessors. It is set when a load or expand
	 * succeeds, or through setLoadedPlaylist, and it is null until then.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds the most recently created loader or expander.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set by a cancel request and never cleared. Once it is true, every later load, and every
	 * expand that has a loaded playlist, handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError sends this field, so the status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader holds the copy being written, so destroying the
		// service leaves a save running and cancels only a load.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Radio73413_PlaylistManager() {
		super("Radio73413_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check; an intent without this extra would get
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Radio73413_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough, after setting FRESH and
	 * notifying AudioService. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String file,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the time spent loading is not added to the
				// playlist's age.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, file);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}

				// With a one-day limit of 86,400,000 ms, a file stamped 3,600,000 ms ago is FRESH
				// and one stamped 90,000,000 ms ago is STALE. A timestamp later than now gives a
				// negative age, which counts as stale unless the limit is disabled.
				long playlistAgeMilliseconds = currentTime - playlistLoader.timestamp;

				// A maxAgeMilliseconds value of 0 or less skips the staleness
				// check and loads the playlist regardless of its age.
				if (maxAgeMilliseconds <= 0
						|| (playlistAgeMilliseconds >= 0 && playlistAgeMilliseconds <= maxAgeMilliseconds)) {

					playlist = playlistLoader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value last committed by setStatus through any context, so no service instance
	 * needs to be running; it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio73413_PlaylistManager.loadedPlaylist = playlist;
	}

	// Save to local storage
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast that carries no playlist id.
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// SAVING is set before playlistLoader is replaced, so onDestroy will not cancel the loader
		// that writes the file.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist); // copy playlist and save
													// the copy instead of
													// the original
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, playlistFilename);
				// An IOException skips this success path and falls through to the ERROR_SAVING
				// report below.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast to interested listeners
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST_ARCTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);

				broadcaster.sendBroadcast(intent);

				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this one sees the new
	 * name, which valueOf turns back into the enum.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Load and save errors pass the filename, and expand errors pass the playlist id; the status
	 * extra is the current field value.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they reflect the latest setStatus
	 * of any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		// EXPANDING also counts as loading
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		// EXPANDING also counts as saving
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each branch sets its starting status at once, so the static helpers report the work as in
	 * progress while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents from createLoadIntent carry 0, which means no limit; an intent without the
			// extra gets 86,400,000 ms.
			long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 /* one day */);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);

			} else {
				playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
				// Cancellation outranks the load result: a playlist read before the cancel arrived
				// is neither stored in loadedPlaylist nor broadcast as loaded.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent completionIntent = new Intent();
						completionIntent
								.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						completionIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getLoadedPlaylist see it.
						loadedPlaylist = playlist;
						completionIntent.putExtra(EXTRA_FILENAME,
								playlistFilename);
						completionIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(completionIntent);
					}
				} else {
					Intent completionIntent = new Intent();
					completionIntent
							.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completionIntent.putExtra(EXTRA_STATUS, status.name());
					completionIntent.putExtra(EXTRA_FILENAME,
							playlistFilename);
					broadcaster.sendBroadcast(completionIntent);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist loadedPlaylist = getLoadedPlaylist();
			String loadedPlaylistId = null;
			boolean saveAfter = false;
			String playlistFilename = null;
			if (loadedPlaylist != null) {
				loadedPlaylistId = loadedPlaylist.id;

				// A missing resource-id extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int listsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, so it passes the empty check; savePlaylist then
				// reports ERROR_SAVING for it.
				saveAfter = !"".equals(playlistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// A cancel received before expansion begins ends the action here and leaves
				// loadedPlaylist unchanged.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.name);
						if (playlistExpander != null) {

							String[] filesArray = resources
									.getStringArray(listsResId);

							String[] titlesArray = resources
									.getStringArray(titlesResId);

							String[] descriptionsArray = resources
									.getStringArray(descriptionsResId);

							String[] typesArray = resources
									.getStringArray(trackTypesResId);

							playlistExpander.name = loadedPlaylist.name;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.link = loadedPlaylist.link;

							playlist = playlistExpander
									.addTracks(filesArray, titlesArray,
											descriptionsArray, typesArray)
									.build();
						}
					}
				}

				// Cancellation is checked after build, so a cancel that arrives during expansion
				// discards the result even when build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist. The static field is replaced
					// with it just below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent completionIntent = new Intent();
						completionIntent
								.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						completionIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						Radio73413_PlaylistManager.loadedPlaylist = playlist;
						completionIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(completionIntent);
					}

					// Saving runs only after the expanded playlist has replaced loadedPlaylist and
					// been broadcast, and it moves the status from EXPANDED to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever the last load or expand left in the static field; if that is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist loadedPlaylist = getLoadedPlaylist();
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(loadedPlaylist, playlistFilename);
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread before it queues the intent, so a cancel
		// reaches a load or expansion already running on the worker.
		if (intent != null
				&& ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued like any other intent, and onHandleIntent takes no
		// action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}

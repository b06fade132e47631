/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and rejects it if too old, EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome goes out as
 * a local broadcast, and each step is also written to shared preferences so the static helpers can
 * report progress without a reference to the service. The last loaded or expanded playlist sits in
 * a static field that outlives the service instance. Cancel requests are caught in onStartCommand
 * on the main thread, which sets flags and cancels the loader or expander; the worker checks these
 * after each long step.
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

public class Radio73405_PlaylistManager extends IntentService {

	/**
	 * Request actions, dispatched in onHandleIntent; ACTION_CANCEL is also caught earlier in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys used both on request intents and on the broadcasts sent back.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L * 1L;	// 1 day

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist stays available after the service stops, which an IntentService does
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio73405_PlaylistManager() {
		super("Radio73405_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcaster is set before the first
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is not marked cancelled
		// and the write can go on.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker takes intents in
			// order and would only see the cancel after the running job finished.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();

			}

		}

		// The cancel intent is still queued by super; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			Playlist playlist;

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, so a cancel that lands during loading throws
				// away even a playlist that loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);

					}

				} else {

					// EXTRA_STATUS tells receivers why, for example NOT_FOUND, STALE or
					// ERROR_LOADING as set in loadPlaylist.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so a setCurrentPlaylist call from another thread cannot swap the
				// source in the middle of expanding.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String currentPlaylistId = sourcePlaylist.id;

				// Each id defaults to 0, so callers must supply all four; getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save; a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {

					if (sourcePlaylist == null) {
						playlist = null;
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks and build run.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;
								// The four arrays are passed together, one entry per track in
								// each.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

				}
				// Catches a cancel that arrived during addTracks or build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist before the broadcast is sent.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);

					}

					if (saveAfterExpanding) {
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is stored only until then.
						savePlaylist(playlist, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);

				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist sourcePlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sourcePlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

	}

	/**
	 * Returns null for every outcome other than a fresh playlist; the status set here says which
	 * outcome it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Example: timestamp two days before now with the default limit gives an age of
				// 172,800,000 > 86,400,000, so STALE. A negative age (timestamp after now) is also
				// STALE, and a limit of 0 or less skips the check.
				long now = System.currentTimeMillis();
				loader.load(Radio73405_PlaylistManager.this, filename);
				// A cancelled or failed load sets no new status here, so the stored status stays
				// LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {

					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(Radio73405_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}

				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;

	}

	private void savePlaylist(Playlist sourcePlaylist, String filename) {

		if (sourcePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, which is why onDestroy looks at the SAVING status before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(sourcePlaylist);

		if (loader != null) {

			try {

				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				// Returns here so success skips the error status and error broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preferences file name is the action prefix without its final '.'; commit writes
		// synchronously, so a getStatus call right after this sees the new value.
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at this call, so callers set the specific error status
		// first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Max age 0 means the file is loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73405_PlaylistManager.class);
		intent.putExtra(Radio73405_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio73405_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus
			// constant; setStatus only ever stores constant names.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also supplies the shared-preferences file name used by setStatus and getStatus.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.";
	}

	// Members the screen calls, over currentPlaylist, getActionPrefix and getStatus
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Same value as getActionPrefix.
	 */
	public static String getPrefix() {
		return getActionPrefix();
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean isWorking(ContextWrapper context) {
		return isLoadingOrExpanding(context);
	}

	/**
	 * Also true while expanding, since it calls isSavingOrExpanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		return isSavingOrExpanding(context);
	}
}

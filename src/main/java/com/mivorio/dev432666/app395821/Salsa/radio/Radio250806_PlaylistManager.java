/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks taken from
 * string-array resources, and saves it, reporting each outcome as a local broadcast. Requests run
 * one at a time on the worker thread in onHandleIntent. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a volatile flag and marks the active loader or
 * expander so the running job can notice. Status is kept in a field and also persisted to shared
 * preferences, which the static helpers read so other components can query progress. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE work on, so a successful load or
 * setCurrentPlaylist must come before them.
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

/**
 * loads, expands and saves playlists
 * broadcasts an intent when done (or unable to do so)
 */
public class Radio250806_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names all start with this prefix, which receivers can get from
	 * getActionPrefix().
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.";
	/**
	 * Name of the preferences file where setStatus stores the status under the key "STATUS".
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager";
	private static final String EXTRA_TAG_PREFIX =
			"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME =
			EXTRA_TAG_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_TAG_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID =
			EXTRA_TAG_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID =
			EXTRA_TAG_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID =
			EXTRA_TAG_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID =
			EXTRA_TAG_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_TAG_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_TAG_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			EXTRA_TAG_PREFIX + "STATUS";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	/**
	 * Used when a load intent has no max-age extra: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * Static, so the playlist is kept between service instances in the same process after the
	 * IntentService stops itself.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread; the worker checks it after a load and before
	 * building an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Radio250806_PlaylistManager() {
		super("Radio250806_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted, unlike the 24-hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ixIntent = new Intent(
				ACTION_LOAD, null,
				context,
				Radio250806_PlaylistManager.class);
		ixIntent.putExtra(Radio250806_PlaylistManager.EXTRA_FILENAME, filename);
		ixIntent.putExtra(Radio250806_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		return ixIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, with the
	 * matching status set where one applies. Example: with a max age of 86,400,000 and a file
	 * timestamp 25 hours old, the age is 90,000,000, which is greater than the max, so the result
	 * is STALE and null.
	 */
	private Playlist loadPlaylist(String filename,
	                              long maxAgeMilliSecs) {
		Playlist thePlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent loading is not counted in the
				// file's age.
				long nowMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMilliSecs = nowMs - loader.timestamp;
					// A negative age (a timestamp in the future) is also treated as stale, but
					// only when a max age is set.
					if ((maxAgeMilliSecs > 0) &&
							((fileAgeMilliSecs < 0) ||
									(fileAgeMilliSecs > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						thePlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * Reads the persisted status, so a caller sees the last state written even when no service
	 * instance is running. If no status has been stored, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers provide the playlist that later EXPAND and SAVE requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * If the playlist is null or the filename is null or empty, nothing is saved and the result is
	 * ERROR_SAVING with an error broadcast. On success it broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and onDestroy leaves the loader alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, which is why each caller calls setStatus first.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because onCreate runs before any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// an active expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set to LOADING before the filename is checked, so a missing name
				// changes LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename != null) && (! "".equals(filename))) {
					Playlist thePlaylist =
							loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a cancel that arrives during the load
					// reports CANCELLED_LOADING even if a playlist was returned.
					if (cancelled ||
							((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (thePlaylist != null) {

						if (thePlaylist != null) {
							Intent ixIntent = new Intent();
							ixIntent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED");
							ixIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = thePlaylist;
							ixIntent.putExtra(EXTRA_FILENAME, filename);
							ixIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
							broadcaster.sendBroadcast(ixIntent);
						}

					} else {
						// Covers a null result without cancellation. The status extra is STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
						// without throwing.
						Intent ixIntent = new Intent();
						ixIntent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED");
						ixIntent.addCategory(Intent.CATEGORY_DEFAULT);
						ixIntent.putExtra(EXTRA_STATUS, status.name());
						ixIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(ixIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist thePlaylist = null;
				Playlist currentPlaylist = Radio250806_PlaylistManager.currentPlaylist;
				String id = null;
				if (currentPlaylist != null) {
					// A resource id of 0 is the default when the intent has no extra.
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean saveAfterExpanding = false;
					id = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RESID, filesResId);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, titlesResId);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, descriptionsResId);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, trackTypesResId);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = (("".equals(filename) ? false : true) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									saveAfterExpanding)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						id = currentPlaylist.id;
						broadcastError(null, id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel on the main thread can reach it. The
							// expander is built from the current playlist's id and name, and its
							// description, category, author and image URL are copied below.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] targetArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								thePlaylist = expander.addTracks(targetArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Catches a cancel that arrived while the tracks were being added or built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (thePlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(thePlaylist);
						if (thePlaylist != null) {
							Intent ixIntent = new Intent();
							ixIntent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED");
							ixIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one before the broadcast,
							// after AudioService has been told.
							Radio250806_PlaylistManager.currentPlaylist = thePlaylist;
							ixIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
							broadcaster.sendBroadcast(ixIntent);
						}
						// Runs after the expanded broadcast, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(thePlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is no id to report, so both extras are
					// omitted.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; if none has been loaded or set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The intent still goes to super and reaches onHandleIntent, where it does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the cancellation for anything
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

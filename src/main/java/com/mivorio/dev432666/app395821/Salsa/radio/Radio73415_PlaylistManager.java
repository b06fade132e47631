/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus name in shared
 * preferences, so other components can poll progress through readStatus and its wrappers. Load
 * reads a source through a PlaylistLoader and checks the result's age; a successful load or expand
 * becomes the static current playlist. Expand rebuilds the current playlist with tracks from four
 * resource string arrays and may then save it, and save writes the current playlist to a file. A
 * cancel request arrives through onStartCommand on the main thread and sets volatile fields that
 * the worker checks between steps.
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

public class Radio73415_PlaylistManager extends IntentService {
	/**
	 * Returned only by getPrefsName and getPrefix; the status itself is stored in the preferences
	 * file named by PM_PACKAGE_PREFIX, not this one.
	 */
	private static final String PREFS_PREFIX =
			"com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.";

	/**
	 * Serves as the prefix of every action and broadcast name and also as the shared preferences
	 * file name used by setStatus and readStatus.
	 */
	private static final String PM_PACKAGE_PREFIX =
			"com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager";

	// Intent extras use a prefix without the "Radio73415" part
	private static final String PM_EXTRA_PACKAGE_PREFIX =
			"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager";

	private static final String ACTION_LOAD_PLAYLIST =
			PM_PACKAGE_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			PM_PACKAGE_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			PM_PACKAGE_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL =
			PM_PACKAGE_PREFIX + ".action.CANCEL";

	private static final String PM_BROADCAST_PACKAGE_PREFIX =
			PM_PACKAGE_PREFIX + ".broadcast";
	private static final String ACTION_PLAYLIST_LOADED =
			PM_BROADCAST_PACKAGE_PREFIX + ".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			PM_BROADCAST_PACKAGE_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
			PM_BROADCAST_PACKAGE_PREFIX + ".PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			PM_BROADCAST_PACKAGE_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR =
			PM_BROADCAST_PACKAGE_PREFIX + ".ERROR";

	private static final String EXTRA_FILENAME =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PM_EXTRA_PACKAGE_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * The key inside the PM_PACKAGE_PREFIX preferences, holding a PlaylistStatus constant's name.
	 */
	private static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastNotLoaded and broadcastError copy its
	 * name into EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives any one service instance; broadcastLoaded, broadcastExpanded and the
	 * two setters write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Radio73415_PlaylistManager() {
		super("Radio73415_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,
			String source) {
		Intent intent = null;

		intent = new Intent(ACTION_LOAD_PLAYLIST, null , context,
				Radio73415_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, source);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when maxAgeMillis is above zero; without this extra, onHandleIntent would use its
		// one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the data is stale, or when loading
	 * throws; in the cancelled or failed case the status is left as LOADING for the caller to
	 * settle.
	 */
	private Playlist loadPlaylist(String source, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try {
			if (loader != null) {
				// Taken before load, so time spent loading does not add to the computed age.
				final long now = System.currentTimeMillis();
				loader.load(this, source);

				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					final long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the result is STALE; a timestamp later than now gives
					// a negative age and is also treated as stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PM_PACKAGE_PREFIX,
				Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefsName() {
		return PREFS_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active save is left alone, since status is SAVING throughout savePlaylist; only a
		// loader that is pending or running is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel reaches the worker
			// while it is still busy with an earlier intent; the queued cancel intent itself does
			// nothing in onHandleIntent.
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING with an error broadcast, replacing whatever status
					// loadPlaylist set.
					if (!cancelled &&
							((loader == null) || !loader.isCancelled()) &&
							((expander == null) || !(expander.isCancelled()))) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// The status sent along here is STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING when the loader failed or was cancelled without
							// throwing.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to the static field does not affect
				// this expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(res.getStringArray(filesResId),
										res.getStringArray(titlesResId),
										res.getStringArray(descriptionsResId),
										res.getStringArray(trackTypesResId)).build();
							}
						}
					}
					if (cancelled) {
						// already reported above
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastExpanded makes the expanded
						// playlist current, and the save uses that same object.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current, so a load or expand must have succeeded first, or a
				// setter must have set one; with none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces the shared loader field with one built around the playlist, so a cancel during a
	 * save acts on this loader rather than on an earlier load's.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Setting SAVING again covers the expand path, which arrives here with status
			// EXPANDED; onDestroy relies on this status to spare the save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Making the playlist current is a side effect of broadcasting; a null playlist sends nothing
	 * and leaves the current playlist unchanged.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);

			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Unlike the other broadcasts, this one always adds the filename; savePlaylist has already
		// rejected null and empty names.
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Either identifier may be null and is then left out, so receivers must handle an error that
	 * carries only a status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field update is for this instance's broadcasts, and the preferences write is for other
	 * components; commit writes synchronously, so a receiver calling readStatus after the
	 * broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PM_PACKAGE_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Members the screen calls, over currentPlaylist and readStatus
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Writes the same static field as setCurrentPlaylist.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the same name as getPrefsName.
	 */
	public static String getPrefix() {
		return PREFS_PREFIX;
	}

	/**
	 * Reads the stored status, not this instance's field, so it works without a running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		return readStatus(context);
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean isRunning(ContextWrapper context) {
		return isLoadingOrExpanding(context);
	}

	/** True while saving or expanding. */
	static boolean isBusy(ContextWrapper context) {
		return isSavingOrExpanding(context);
	}
}

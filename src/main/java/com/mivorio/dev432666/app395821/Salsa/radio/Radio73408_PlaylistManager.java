/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * progress as a status kept in a field and in shared preferences, and reports results as local
 * broadcasts. onHandleIntent dispatches on the action: load reads a file through a PlaylistLoader
 * and publishes the result in the static loadedPlaylist, expand rebuilds that playlist with tracks
 * from string-array resources and may save it, and save writes loadedPlaylist to a file. Cancel
 * requests are handled in onStartCommand on the main thread, which sets volatile flags and cancels
 * the current loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73408_PlaylistManager extends IntentService {
	/**
	 * Each action is getActionPrefix() followed by "action." and a verb, and the broadcasts sent
	 * below use the same prefix followed by "broadcast." and a name.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * constants rather than rebuild the strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The in-memory copy is what broadcastError and the PLAYLIST_NOT_LOADED broadcast put in their
	 * status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and getLoadedPlaylist can return it
	 * after the service has stopped.
	 */
	private static Playlist loadedPlaylist = null;

	// Intent Factory methods
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAgeMillisecs > 0; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed; in the last two cases no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)  {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so load time is not counted. With a limit of
				// 86400000 and a saved timestamp 100000 ms earlier, the age is 100000, so the
				// playlist is FRESH; a timestamp in the future gives a negative age and counts as
				// STALE.
				long rightNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long maxAge = rightNow - loader.timestamp;
					if (maxAgeMillisecs > 0 && (maxAge < 0 || maxAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}			
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			loadedStatus = PlaylistStatus.valueOf(statusString);
		}
		return loadedStatus;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
	 * null or empty, or the write throws. On success it sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		boolean saved = false;

		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being written; because status is SAVING,
			// onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				saved = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell error kinds apart by the status extra; the filename and the playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(this.getActionPrefix() + "broadcast.ERROR");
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
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so callers can check progress without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}		
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	// Constructor
	public Radio73408_PlaylistManager() {
		super("Radio73408_PlaylistManager");
	}

	// Overrides
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Loader cancellation is skipped while saving, so a write in progress is not interrupted
		// by the service going away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override 
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Intent newIntent;

		if (intent == null) {
			return;
		}
		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancellation is reported as CANCELLED_LOADING, even when loadPlaylist
				// already returned a playlist and passed it to AudioService.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						newIntent = new Intent();
						newIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so a receiver calling
						// getLoadedPlaylist sees it.
						setLoadedPlaylist(playlist);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						newIntent = new Intent();
						newIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader failed.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so the rest of this branch works on one playlist even if
			// setLoadedPlaylist is called meanwhile.
			Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,  null);
			} else {
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				String newFilename = null;
				String playlistId = currentPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				newFilename = intent.getStringExtra(EXTRA_FILENAME);
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A save needs the flag and a non-empty filename. A missing filename is null and
				// passes this test, and savePlaylist then ends it with ERROR_SAVING.
				saveAfterExpanding = !"".equals(newFilename) && saveAfterExpanding;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					// playlist receives the expanded playlist, if we have one
					Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copies the current playlist's metadata so the expanded playlist
							// keeps its folder, description, name and link.
							expander.folder = currentPlaylist.folder;
							expander.description = currentPlaylist.description;
							expander.name = currentPlaylist.name;
							expander.link = currentPlaylist.link;

							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel that arrives during expansion discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  playlistId);
				} else {
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							newIntent = new Intent();
							newIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist); // The expanded playlist replaces the loaded one.
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// The save runs after the EXPANDED broadcast, so a failed save sends an
						// ERROR_SAVING broadcast after expansion has already been reported.
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
						}
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again only when its input is valid; this call sets it first
			// so status reads SAVING in every case.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Doing this in onStartCommand instead
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
}

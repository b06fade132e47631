/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, one
 * intent at a time on its worker thread, and reports each outcome through local broadcasts. LOAD
 * reads a playlist file and checks its age. EXPAND builds a fuller playlist from the current one
 * plus four string-array resources, and can chain into a save. SAVE writes the current playlist to
 * a file. The static currentPlaylist hands playlists between these steps and the static accessors,
 * and every status change is written to SharedPreferences so the static status queries work from
 * any Context, while CANCEL is acted on in onStartCommand on the main thread so it can reach work
 * already running.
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

public class Radio73418_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names below begin with this prefix, which getActionPrefix exposes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.";

	private static final String ACTION_LOAD = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.action.CANCEL";

	private static final String ACTION_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73418.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default freshness limit of one day (24 × 60 × 60 × 1000 ms), used only when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a CANCEL arrives and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives a single service instance and is shared with the static accessors;
	 * LOAD and EXPAND replace it, while EXPAND and SAVE read it as input.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Radio73418_PlaylistManager() {

		super("Radio73418_PlaylistManager");

	}

	/**
	 * Sets the max age to 0, which turns off the freshness check in loadPlaylist, so a file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(ACTION_LOAD, null, context, Radio73418_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;

	}

	/**
	 * Returns null when the loader is cancelled or has failed (leaving the status unchanged), when
	 * the file is missing or unreadable (NOT_FOUND or ERROR_LOADING), or when it is stale.
	 * Freshness is checked only when maxAgeMillis is positive: with the default 86400000 and a
	 * file timestamp two hours old, the age is 7200000, within the limit, so the playlist comes
	 * back FRESH; a timestamp in the future gives a negative age and counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		this.fileLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader fl = this.fileLoader;
		if (fl != null) {
			try {
				// now is read before the load, so the time spent loading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				fl.load(this, filename);
				if (fl.isCancelled() || fl.hasFailed()) {
					return playlist;
				}

				long ageMillis = now - fl.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				} else {
					playlist = fl.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist here, before onHandleIntent publishes it as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; a stored value must name a
	 * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String resultName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultName);
		}

		return result;

	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;

	}

	/**
	 * Lets other code install the playlist that a later EXPAND or SAVE works from.
	 */
	static void setCurrentPlaylist(Playlist p) {

		currentPlaylist = p;

	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the save all end in
	 * ERROR_SAVING with an error broadcast. Only a completed save sets SAVED and sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {

		boolean saved = false;

		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			this.fileLoader = new Playlist.PlaylistLoader(p);
			Playlist.PlaylistLoader fl = this.fileLoader;
			if (fl == null) {
				return;
			}
			try {
				fl.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Sends the current status name with the error, plus the filename and playlist id when given,
	 * so receivers can tell which operation failed and why.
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

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	/**
	 * Reads the persisted status rather than the field, so it reflects the last setStatus of any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Must be set before onHandleIntent runs, since every branch there can broadcast through
		// it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A loader in the middle of a save is left to finish, and any other pending or running
		// loader is marked CANCELLED. A pending or running expander is cancelled whatever the
		// status.
		if (this.status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader fl = this.fileLoader;
			if (fl != null && (fl.isPending() || fl.isRunning())) {
				fl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		Playlist.PlaylistExpander pe = this.expander;
		if (pe != null && (pe.isPending() || pe.isRunning())) {
			pe.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set before any work so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					Playlist.PlaylistLoader fl = this.fileLoader;
					Playlist.PlaylistExpander pe = this.expander;
					// Cancellation is checked after the load returns, so a CANCEL that arrived
					// during loading is reported as CANCELLED_LOADING even when a playlist was
					// read.
					if (cancelled || (fl != null && fl.isCancelled()) || (pe != null && pe.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}

					} else {

						Intent playlistIntent = new Intent();
						playlistIntent.setAction(ACTION_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds why nothing came back, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistIntent);

					}

				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist is current, usually the one a LOAD just
				// published; with none, it ends in ERROR_EXPANDING with no id.
				Playlist m3uPlaylist = currentPlaylist;
				if (m3uPlaylist != null) {

					String filename = null;

					Playlist dbPlaylist = null;

					// Each array id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that names no array, so callers must
					// send all four.
					int filenamesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the flag can be true without a usable
					// name; savePlaylist then rejects it and reports ERROR_SAVING after the
					// EXPANDED broadcast.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (m3uPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								this.expander = new Playlist.PlaylistExpander(m3uPlaylist.id, m3uPlaylist.name);
								if (this.expander != null) {

									String[] filenames = r.getStringArray(filenamesResource);
									String[] titles = r.getStringArray(titlesResource);
									String[] descriptions = r.getStringArray(descriptionsResource);
									String[] trackTypes = r.getStringArray(trackTypesResource);

									// The expander copies name, category, description and source
									// from the base playlist, then takes its tracks from the four
									// arrays in this order.
									Playlist.PlaylistExpander pe = this.expander;
									pe.name = m3uPlaylist.name;
									pe.category = m3uPlaylist.category;
									pe.description = m3uPlaylist.description;
									pe.source = m3uPlaylist.source;
									Playlist expandedPlaylist = pe.addTracks(filenames, titles, descriptions, trackTypes).build();
									dbPlaylist = expandedPlaylist;
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, m3uPlaylist.id);
						return;
					}

					// A CANCEL handled in onStartCommand while build was running shows up here as
					// a cancelled expander.
					Playlist.PlaylistExpander pe = this.expander;
					if (pe != null && pe.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, m3uPlaylist.id);
						return;
					}

					if (dbPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(dbPlaylist);

						if (dbPlaylist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = dbPlaylist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, dbPlaylist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(dbPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, m3uPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the static currentPlaylist, so with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread for each start, even while onHandleIntent is busy with earlier work,
	 * which lets CANCEL flag the loader and expander mid-run and ask the service to stop. super
	 * still queues the CANCEL intent, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				Playlist.PlaylistLoader fl = this.fileLoader;
				if (fl != null) {
					fl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				Playlist.PlaylistExpander pe = this.expander;
				if (pe != null) {
					pe.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}

}

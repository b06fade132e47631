/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: a load goes
 * through loadPlaylist, an expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and a save goes through savePlaylist. The static currentPlaylist is
 * shared across these paths: load and expand replace it, while expand and save read it. Every step
 * records its status through setStatus, which other components poll with readStatus and the is
 * helpers, and cancellation arrives through onStartCommand.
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

public class Radio73412_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as a field, as is the expander below, so that onStartCommand and onDestroy can cancel
	 * work that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand on this service
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance, which stops once its queue drains; the load,
	 * expand and save requests that come later still see it.
	 */
	private static Playlist currentPlaylist;

	public Radio73412_PlaylistManager() {
		super("Radio73412_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept cached data of any age, because its check treats a
	 * value of 0 or less as no limit.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistFilename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, ctx, Radio73412_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING, so an in-progress save through the loader is not marked cancelled
		// by this path.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_PLAYLIST_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the cache limit falls back to 86400000 ms, which is 24 hours.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio73412_PlaylistManager.PLAYLIST_CACHE_TIME_MILLISECS);
			if ((filename != null) && (!"".equals(filename))) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after the load returns, so a playlist that was
				// loaded is dropped and an error broadcast is sent instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bintent);
					}	
				}
				else {
					final Intent bintent = new Intent();
					bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader failed without throwing.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bintent);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (Radio73412_PlaylistManager.ACTION_PLAYLIST_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist sourcePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String sourcePlaylistId;
			if (sourcePlaylist != null) {
				sourcePlaylistId = sourcePlaylist.id;
				// All four ids are needed, because getStringArray throws
				// Resources.NotFoundException for an id that matches no resource, and 0 is the
				// default.
				final int filesResId = intent.getIntExtra(Radio73412_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio73412_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Radio73412_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Radio73412_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Radio73412_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saveAfter follows the flag
				// alone, and savePlaylist then rejects the null and reports ERROR_SAVING.
				boolean saveAfter = (false == "".equals(filename)) && intent.getBooleanExtra(Radio73412_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new expander is stored in the field before the build, so that a
						// cancel arriving meanwhile can reach it.
						if ((expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Catches a cancel that arrived while the tracks were being built, even when the
				// build still produced a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);	// this is happening before it's been set current !
					if (expandedPlaylist != null) {
						final Intent bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later SAVE intent writes the
						// expanded version.
						currentPlaylist = expandedPlaylist;
						bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(bintent);
					}
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then PLAYLIST_SAVED or an error.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else {
				sourcePlaylistId = null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}
		else if (Radio73412_PlaylistManager.ACTION_PLAYLIST_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING with an
			// error broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		else if (Radio73412_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Writes the playlist through a new loader built around it; on success it broadcasts
	 * PLAYLIST_SAVED, and otherwise it falls through to the error at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (false == "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bintent = new Intent();
				bintent.setAction(Radio73412_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bintent);			
				// Returning here skips the ERROR_SAVING path below, which is reached only by
				// invalid arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the load succeeds and the data is fresh enough; every other
	 * outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so the time the load itself takes does not
				// count toward the data's age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long dataAge = timeNow - loader.timestamp;
					// For example, with a limit of 86400000, data that is 3600000 ms old is FRESH,
					// and data that is 90000000 ms old is STALE and yields null. A negative age,
					// from a timestamp in the future, counts as stale unless the limit is 0 or
					// less.
					if ((maxAgeMillis <= 0L) || ((dataAge >= 0L) && (dataAge <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Attaches the current status name, so receivers can tell which step failed, plus whichever of
	 * the filename or playlist id the caller had.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(ACTION_BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bintent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
 		// commit writes synchronously, so a readStatus from another component right afterwards
 		// sees the new value.
 		final SharedPreferences sp = this.getSharedPreferences(PREFS, 0);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has written a status for the first time.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
 		final SharedPreferences sp = ctx.getSharedPreferences(PREFS, 0);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				// valueOf needs an exact constant name; setStatus only ever stores status.name(),
				// so the stored string matches a constant.
				rtn = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return rtn;
	}

	//Actions
	public static String getActionPrefix() {
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73412.PlaylistManager.";
	}
	/**
	 * Each action string is the shared prefix plus a suffix; the broadcast actions below add
	 * "broadcast." between the two.
	 */
	public static final String ACTION_PLAYLIST_LOAD = getActionPrefix().concat("action.LOAD");
	public static final String ACTION_PLAYLIST_EXPAND = getActionPrefix().concat("action.EXPAND");
	public static final String ACTION_PLAYLIST_SAVE = getActionPrefix().concat("action.SAVE");
	public static final String ACTION_PLAYLIST_CANCEL = getActionPrefix().concat("action.CANCEL");

	//Broadcasts
	private static String getBroadcastPrefix() {
		return getActionPrefix().concat("broadcast.");
	}
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix().concat("PLAYLIST_LOADED");
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix().concat("PLAYLIST_SAVED");
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix().concat("PLAYLIST_EXPANDED");
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix().concat("PLAYLIST_NOT_LOADED");
	public static final String ACTION_BROADCAST_ERROR = getBroadcastPrefix().concat("ERROR");

	// Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the SharedPreferences file that holds only the STATUS key, written by setStatus and
	 * read by readStatus.
	 */
	private static final String PREFS = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73412.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static final long PLAYLIST_CACHE_TIME_MILLISECS = 86400000L;

	/// Static utility methods 

	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Returns true during EXPANDING as well, as isLoading does, because an expand may end in a
		// save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets other components set the shared playlist that the expand and save requests read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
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
		return super.onStartCommand(intent,flags,startId);
	}
}

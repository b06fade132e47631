/*
 * Runs playlist requests one at a time on the IntentService worker thread and reports each outcome
 * as a local broadcast. A load request reads a file through a loader, checks its age against a
 * limit and publishes the result in a static current playlist. An expand request builds a fuller
 * playlist from four string-array resources plus the current playlist's metadata, then may save
 * it. A save request writes the current playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and in private shared preferences, so the static readers can report progress.
 * Cancel requests are handled in onStartCommand, ahead of the queue, by setting a flag and marking
 * the active loader and expander cancelled.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Radio85201_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; broadcasts and onDestroy read it, while other
	 * components read the copy kept in shared preferences.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the loader from the latest load or save, since savePlaylist replaces it too; volatile
	 * for the same cross-thread reason as expander.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Only ever set to true, in onStartCommand; once set, later loads on this instance end as
	 * CANCELLED_LOADING and expands as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static final String ACTION_PREFIX =
		"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.";

	public static final String EXTRA_PREFIX =
		"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";

	public static final String BROADCAST_PREFIX =
		"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String PREFERENCES_NAME =
		"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager";

	private static final String PREF_STATUS =
		"STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent buildLoadIntent(Context context,
			String filename
			) {

		// The explicit component routes the intent to this service; no data URI is needed.
		Intent result = new Intent(ACTION_LOAD, null
			, context, Radio85201_PlaylistManager.class);
		// Add extra parameters to the intent
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip its age check, so a file of any age is accepted;
		// without this extra the one-day default applies.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus statusValue =
			PlaylistStatus.UNKNOWN;

		SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// An absent key yields UNKNOWN; a stored value is always a name() written by setStatus,
		// which valueOf maps back.
		if (sp != null && sp.contains(PREF_STATUS)) {
			statusValue = PlaylistStatus.valueOf(
				sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return statusValue;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) ==
			PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading because the expanded playlist reaches listeners the same
		// way, by broadcast.
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving because an expand request can end in a save.
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	public Radio85201_PlaylistManager() {
		super("Radio85201_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it stays inside the app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks only work that is still running or pending; the loader is left alone while SAVING so
	 * an in-progress write is not flagged cancelled.
	 */
	@Override
	public void onDestroy() {

		// If in any state but SAVING and the loader is non-null
		// and still running or pending
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isRunning() || playlistFile.isPending())) {
			// Mark it cancelled
			playlistFile.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If the expander is non-null
		// and still running or pending
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			// Mark the expander cancelled
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Dispatches on the action; each branch updates the status first so readers see progress
	 * before any slow work begins.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename fails with ERROR_LOADING before any loader is
				// created.
				if (filename != null && !"".equals(filename)) {

					Playlist playlist =
						loadPlaylist(filename, maxAgeMillis);

					// A cancel that arrives mid-load may show up only as the loader's state, so
					// the flag and both objects are all checked.
					if (!cancelled &&
							(playlistFile == null ||
							!playlistFile.isCancelled()) &&
							(expander == null ||
							!expander.isCancelled())) {

						// A null playlist can mean STALE, NOT_FOUND, ERROR_LOADING, or a loader
						// that failed with the status left at LOADING. The NOT_LOADED broadcast
						// carries that status; for example, a two-day-old file under the one-day
						// default sends STATUS "STALE".
						if (playlist != null) {
							if (playlist != null) {

								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver calling getCurrentPlaylist
								// sees the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Report that no playlist was loaded

							Intent busyIntent = new Intent();
							busyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							busyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							busyIntent.putExtra(EXTRA_STATUS, status.name());
							busyIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(busyIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static once, so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				final Playlist original = currentPlaylist;

				if (original != null) {
					Playlist playlist = null;

					// Kept apart from original so the later error broadcasts still have an ID.
					String playlistID =
						original.id;

					// Get the resource IDs of the arrays of files,
					// titles, descriptions and track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);

					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that landed before this request began skips building entirely.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						expander = null;

					} else {

						if (original != null) {

							// Get the app resources, if possible.
							Resources r = getResources();

							if (r != null) {

								// The expander starts with the original ID and name; the other
								// metadata is copied below.
								expander =
									new Playlist.PlaylistExpander(
										original.id,
										original.name);

								if (expander != null) {

									String[] fileNames =
										r.getStringArray(filesResId);
									String[] trackNames =
										r.getStringArray(titlesResId);
									String[] trackDescs =
										r.getStringArray(descriptionsResId);
									String[] trackTypes =
										r.getStringArray(trackTypesResId);

									expander.author =
										original.author;
									expander.imageUrl =
										original.imageUrl;
									expander.description =
										original.description;
									expander.category =
										original.category;

									// The four arrays go to addTracks in files, titles,
									// descriptions, types order, and build() returns a new
									// playlist.
									playlist = expander.addTracks(
										fileNames,
										trackNames,
										trackDescs,
										trackTypes).build();
								}
							}
						}
					}

					// Checked before the result, so a playlist built after a cancel is discarded
					// rather than published.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before broadcast receivers do.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs after the broadcast, moving the status from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}

					} else if (!cancelled) {
						// Skipped when cancelled, because the early branch has already set
						// CANCELLED_EXPANDING and sent an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Nothing to expand without a current playlist, so the error carries neither a
					// filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Work out the filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Whatever playlist is current gets saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()

			}
		}
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file's age fits
	 * the limit; otherwise returns null with the status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist initialPlaylist = null;

        playlistFile =
			new Playlist.PlaylistLoader();

        if (playlistFile != null) {

            try {
                // Captured before loading, so age is measured from when the request started.
                long time =
                    System.currentTimeMillis();

                playlistFile.load(
                    this,
                    filename);

                if (!playlistFile.isCancelled() &&
                        !playlistFile.hasFailed()) {
                    long fileAgeMillis =
                        time - playlistFile.timestamp;

                    // A limit of 0 or less accepts any age; otherwise the age must fall within 0
                    // to the limit. For example, with a limit of 86,400,000 a file 3,600,000 ms
                    // old is FRESH, while one 90,000,000 ms old, or with a future timestamp, is
                    // STALE.
                    if (maxAgeMillis <= 0 ||
                            (fileAgeMillis >= 0 &&
                            fileAgeMillis <= maxAgeMillis)) {
                        // Load it from the loader.
                        initialPlaylist =
                            playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(initialPlaylist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return initialPlaylist;
	}

	/**
	 * Any path that does not reach success, whether a null playlist, a null or empty filename or
	 * an IOException, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean success = false;
		
		// Do the broadcast if saved or error saving
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader means a cancel now targets this save, though onDestroy leaves
			// it alone while the status is SAVING.
			playlistFile =
				new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null) {

				try {
					playlistFile.save(this, filename);

					success = true;

					setStatus(PlaylistStatus.SAVED);

					Intent successIntent = new Intent();
					successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(successIntent);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value) {

		// The field is set first so broadcasts sent right after use the new value even if
		// preferences are unavailable.
		status = value;

		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor edPref = sp.edit();

			if (edPref != null) {
				edPref.putString(PREF_STATUS, value.name());
				// commit() writes synchronously, so readStatus from another component sees the
				// value once this returns.
				edPref.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers of the single error action tell which step failed;
		// filename and ID are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the cancel action immediately instead of queueing it
	 * behind the running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {

				// Runs on the main thread as each request arrives, so the worker thread sees these
				// flags while it is still busy with earlier work.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// Every intent, cancel included, is still queued by the parent; onHandleIntent does
		// nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	// Members the screen calls, over currentPlaylist, buildLoadIntent, getActionPrefix and readStatus
	static Intent createLoadIntent(Context context, String filename) {
		// Yields the same intent as buildLoadIntent, with max age 0.
		return buildLoadIntent(context, filename);
	}

	static Playlist getPlaylist() {
		// Reads the same static field as getCurrentPlaylist; setPlaylist likewise matches
		// setCurrentPlaylist.
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return getActionPrefix();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		return readStatus(context);
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean isWorking(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Same test as isLoading; a status never stored reads as UNKNOWN and gives false.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
}

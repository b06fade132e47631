/*
 * Shows a radio playlist built from bundled resource arrays in a RecyclerView and drives its
 * playback through a bound AudioService. onCreate builds the playlist directly or asks
 * Radio73409_PlaylistManager to load or expand it; onStart binds the service and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * playlist field is shared state: the service connection, PlaylistManagerReceiver and
 * syncServicePlaylist may swap in the service's or the manager's instance while keeping the repeat
 * and shuffle modes. Play/pause buttons, time text and track title follow service broadcasts and a
 * one-second progressUpdater. Per-track context actions go to the service, AudioCacheService or
 * SetRingtoneService, with a WRITE_SETTINGS step and then a storage-permission step for sound
 * changes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio73409 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Per-activity cache file name; when the cache service connects it is merged into the shared
	 * cache file and deleted.
	 */
	private static final String CacheFile = "Radio" + "73409" + "_cache.dat";
	/**
	 * Playlist file name given to the playlist manager for load, save and expand requests, and
	 * inside the load intent that travels with Download and Play requests.
	 */
	private static final String PlaylistFile = "Radio" + "73409" + "_playlist.json";

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until
	 * binding completes, so uses check it before touching the service.
	 */
	private AudioService audioService;
	private boolean audioCacheBound;

	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track info layout inflated for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog 3; non-null means a lookup is under
	 * way, and it is saved as "GettingTrackInfo" so a recreated activity can see that.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch reported an error; isNewBadHtml compares against
	 * it so the same URI is not fetched again and gets the plain item info instead.
	 */
	volatile String lastBadHtml;

	private String statusText;

	boolean showingTrackInfo;

	/**
	 * Sound request waiting for a permission answer: the type (1, 2 or 3 from the context menu)
	 * and the track index, with -1 meaning none; both are reset after each result, refusal or
	 * cancel.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	/**
	 * Both start as 0xdfffffff and are replaced in applyToolbarColor; themeColor tints the play,
	 * pause and stop icons and the title and time texts.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * True when the bundled arrays can be expanded and saved as a playlist; it decides whether
	 * onCreate, onRestart and onStop go through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then starts the spinner and clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean needRefreshAction;
	/**
	 * Request to auto-play track 0 once a playlist and service are both ready; it is cleared
	 * wherever it is acted on so it fires at most once.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	private boolean retainedForConfigChange;
	private CacheLoader cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * serviceBound is true only between onServiceConnected and disconnect or onStop; bindRequested
	 * stops onStart from binding again while a bind is still pending, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gates for the ringtone, notification and alarm context actions, which start off, and for
	 * sharing, which starts on; both the menu entries and their handlers check them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 for none; either the service
	 * connection or setupAdapter plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean flag = true;
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
	/**
	 * -1 until onCreate reads the default station id; the station name is the fallback text for
	 * sharing.
	 */
	int stationId = -1;

	/**
	 * Connection to AudioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceReference; the cast relies on the
			// service returning a ServiceBinder from onBind.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// refreshPlaybackUi does nothing unless the service is already playing this playlist,
			// so calling it before the playlist handover below is harmless.
			refreshPlaybackUi();

			// Reconnecting to a service that is paused on this playlist restarts the blinking time
			// display that onStop stopped.
			if (Radio73409.this.audioService != null && isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}

			if (Radio73409.this.playlist != null && Radio73409.this.audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is seeded with this playlist
				// without starting playback; a service already playing the same playlist keeps its
				// instance, which the list adopts so it shows the service's live index; any other
				// playlist is left alone.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(Radio73409.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (Radio73409.this.playlist.matches(audioServicePlaylist))
					{
						Radio73409.this.playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// Pending auto-play runs here only when a playlist already exists; an explicit
				// track from the launch intent wins over the generic track-0 request, and both
				// flags are cleared so it happens once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;

			// Selects the shared cache file, then folds this activity's CacheFile into it and
			// deletes it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CacheFile);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			cacheHandle = null;
		}
	};
	
	private AudioCacheService audioCacheService;

	/**
	 * Each tick flips currentTimeView between visible and invisible; it runs while playback is
	 * paused, and every stop path forces the view visible again so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text for an item: title plus a bracketed list of the non-empty album,
	 * artist and year, plus the URI when it is shareable. Example: title "Song", empty album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". With no title the URI alone is used;
	 * with neither, "" is returned.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				String title = item.title;
				// The nested branches only decide where commas go: the first present field has no
				// leading comma, each following one gets ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear) title += ", " + year;
						}
						else
						{
							if (hasYear) title += year;
						}
					}
					title += ")";
				}
				if (item.hasShareableUrl())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		// Empty text is returned unwrapped so callers can test its length and fall back to the
		// station name instead of a "listening to" line with nothing in it.
		if (nowPlayingText.length() == 0) return "";

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					// Hands the current playlist to the service and starts its play action at the
					// playlist's current index, or 0 when there is no playlist, so the first track
					// plays from a fresh list.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent i = new Intent(audioService.getPlayAction(), null,
							Radio73409.this, audioService.getClass());
						i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
						startService(i);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent i = new Intent(audioService.getPauseAction(), null,
							Radio73409.this, audioService.getClass());
						startService(i);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent i = new Intent(audioService.getStopAction(), null,
							Radio73409.this, audioService.getClass());
						startService(i);
					}
					break;
				}
				case R.id.prev:
				{
					// When the service is playing this playlist the service moves to the previous
					// track itself; otherwise only the local current index moves and the list
					// redraws, and the next play starts from the new index.
					if (isPlayingPlaylist())
					{
						Intent i = new Intent(audioService.getPreviousAction(), null,
							Radio73409.this, audioService.getClass());
						startService(i);
					}
					else
					{
						// Just update the playlist and the UI
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
							if (rvAdapter != null)
							{
								rvAdapter.notifyDataSetChanged();
							}
						}
						else Toast.makeText(Radio73409.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					// Same split as prev: the service advances when it owns this playlist,
					// otherwise the local index advances with the MANUAL reason and only the list
					// is redrawn.
					if (isPlayingPlaylist())
					{
						Intent i = new Intent(audioService.getNextAction(), null,
							Radio73409.this, audioService.getClass());
						startService(i);
					}
					else
					{
						// Just update the playlist and the UI
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
							if (rvAdapter != null)
							{
								rvAdapter.notifyDataSetChanged();
							}
						}
						else Toast.makeText(Radio73409.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles from the stored default mode read by getDefaultPlaylistMode, not
					// from the playlist field, so the toggle flips what was last saved.
					Playlist.ShuffleMode mode = getDefaultPlaylistMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
					// playlist or null mode counts as OFF, so the first tap turns on single-track
					// repeat.
					Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)?
						playlist.repeatMode: Playlist.RepeatMode.OFF;
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Invoked when a context menu item is clicked.
	 *
	 * @param item The menu item that was clicked.
	 * @return {@code true} if the item click was handled, {@code false} if it was ignored and the
	 * click needs to be handed to a parent activity or fragment.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu adds each entry with the track index as item id and the action
		// as group id, so both are recovered here; NO_POSITION means the item was not ours and
		// goes to the parent.
		final int trackIndex = item.getItemId();
		if (trackIndex == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);

		boolean consumed = true;
	    switch (item.getGroupId())
	    {
			case 1: // Ringtone
			{
				// Sound actions first need WRITE_SETTINGS; without it the settings screen is
				// opened and onActivityResult resumes with requestSoundPermission using the saved
				// pending type and track.
				if (ringtoneAllowed)
				{
					if (canWriteSettings()) requestSoundPermission(1, trackIndex);
					else requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			}
			case 2: // Notification sound
			{
				if (notificationAllowed)
				{
					if (canWriteSettings()) requestSoundPermission(2, trackIndex);
					else requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			}
			case 3: // Alarm sound
			{
				if (alarmAllowed)
				{
					if (canWriteSettings()) requestSoundPermission(3, trackIndex);
					else requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			}
			case 4: // Share
			{
				// Share builds text from the chosen row, falls back to the station name when that
				// text is empty, and starts ACTION_SEND only when the row exists; a missing
				// playlist or row only shows a toast.
				if (!shareAllowed) break;

				String textToShare = "";
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
					{
						textToShare = buildNowPlayingText(item1);
						if (textToShare.length() == 0)
						{
							String stationName = StationNames.getName(this, stationId);
							textToShare = getString(R.string.listening_to, stationName);
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
					}
					else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null) startActivity(shareIntent);
				break;
			}
			case 6: // Track info
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
					{
						item1.type.isLiveStream();
						// onPrepareDialog for dialog 3 reads pendingTrackItem to pick and start
						// the lookup, so it must be set before showDialog; a null value there only
						// shows an error toast.
						pendingTrackItem = item1;
						showDialog(3);
					}
				}
				break;
			}
			// Download and Play: builds an AudioService play intent for this track with playlist
			// id, title and a PendingIntent for the manager's load request, wraps it in a
			// PendingIntent and hands it to the cache service, which can fire it once the download
			// is ready. Live streams and non-downloadable items are skipped.
			case 11: // Download and Play
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						// PendingIntents with the same intent and request code are reused by
						// Android, so each one here takes a fresh id from IdGenerator to stay
						// separate from earlier requests.
						int downloadAndPlayRequestId = IdGenerator.next();
						Playlist pl = playlist;
						String title = item1.title;

						// Do the 'Download and Play' in the AudioService
						Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
						if (pl != null)
						{
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio73409_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio73409_PlaylistManager.createLoadIntent(this,
							Radio73409.PlaylistFile);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						// Create pendingIntent for this playIntent
						PendingIntent downloadAndPlayIntent = PendingIntent.getService(this, downloadAndPlayRequestId,
							playIntent, 0);
						// Without a PendingIntent nothing can be handed off, so the user gets an
						// error toast and the click counts as handled.
						if (downloadAndPlayIntent != null)
						{
							// Hand off to AudioCache for downloadAndPlay
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item1.uri, false, true, downloadAndPlayIntent);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item1.uri);
								i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", downloadAndPlayIntent);
								startService(i);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						// Hand off to AudioCache for download, no autoplay
						if (audioCacheService != null)
						{
							audioCacheService.download(item1.uri);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item1.uri);
							i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			}
			case 13: // Cancel download
			{
				if (playlist != null)
				{
					// Cancelling needs the bound cache service; there is no intent fallback here,
					// so without it the click is ignored.
					if (audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15: // Play
			{
				// Groups 14 and 15 both play the chosen row through playTrack, which also updates
				// the local current index.
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop only act when the service plays this playlist and the row is
					// its current track; for any other row the click is consumed with no effect.
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null,
							Radio73409.this, audioService.getClass());
						startService(i);
					}
				}
				break;
			}
			case 17: // Stop
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null,
							Radio73409.this, audioService.getClass());
						startService(i);
					}
				}
				break;
			}
			// Reset stops playback when the row is the service's current track, then sets the
			// row's stored progress to 0 in the cache service; the list is redrawn only when
			// something changed. For a non-current row nothing happens unless the cache service is
			// bound.
			case 18: // Reset
			{
				boolean needRefresh = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						needRefresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							needRefresh = true;
						}
					}
				}
				if (needRefresh)
				{
					RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
					if (rvAdapter != null)
					{
						rvAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: // Delete
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
					{
						// Hand off to AudioCache for delete
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item1.uri);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item1.uri);
							startService(i);
						}
					}
				}
				break;
			}
			default:
			{
				consumed = super.onContextItemSelected(item);
				break;
			}
		}
		return consumed;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched first because the receivers registered in onStart depend on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		boolean deferAutoStartForNotificationTap = false;
		setToolbarTitle(R.string.Radio73409_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID as inflated id the radio_controls root keeps its own id, so
			// findViewById(R.id.play) and the other control ids resolve inside it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up once and kept in fields for updatePlayPauseButtons.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) stationId = StationNames.getDefaultStationId(this);

		// After recreation the track info dialog, an in-progress lookup and the refresh spinner
		// state are restored; a saved pending lookup sets deferAutoStartForNotificationTap, which
		// forces a fresh playlist load below.
		if (savedInstanceState != null)
		{
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			deferAutoStartForNotificationTap = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so rotating the screen does not replay the
		// launch auto-play.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from the saved file while
		// a fixed one is built straight from the resource arrays and shown at once; when the
		// manager is busy its broadcast will deliver the playlist later.
		if (!Radio73409_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if the playlist can be loaded/saved (bundled with the app)
			playlistExpandable = Playlist.isExpandable(Radio73409.this,
				R.array.Radio73409_track_types,
				R.array.Radio73409_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to a day old is
				// accepted; 0 forces a reload when a dialog or lookup is being restored.
				long newerThanInMillisecs = (!showingTrackInfo && !deferAutoStartForNotificationTap) ?
					24 * 60 * 60 * 1000: // 24 hours
					0; // Force a reload
				loadPlaylist(newerThanInMillisecs);
			}
			else
			{
				// Immediately expand without touching the PlaylistManager's playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio73409" + "/radio_playlist_" + "395821" + "_" + "432666" + "_" + "73409";
				expander = expander.addTracks(this, R.array.Radio73409_track_files, R.array.Radio73409_track_titles,
					R.array.Radio73409_track_descriptions, R.array.Radio73409_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist =  expander.build();

				setupAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// See if the playlist can be loaded/saved (bundled with the app)
				playlistExpandable = Playlist.isExpandable(Radio73409.this,
					R.array.Radio73409_track_types,
					R.array.Radio73409_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only expansion shows the refresh spinner; a load in progress leaves it off.
			if (Radio73409_PlaylistManager.isExpanding(this))
			{
				// The playlist manager is busy expanding a playlist
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, bannerAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means no custom text color yet, so applyToolbarColor takes it from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the dialog with the given id.
	 *
	 * @param id   the id passed originally
	 * @return the created dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows track info; OK or cancel clear showingTrackInfo so a recreated
			// activity does not show it again.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			}
			// Dialog 3 is the indeterminate progress dialog; cancelling it cancels the running
			// lookup, drops the pending item so it is not saved, and removes the dialog so the
			// next showDialog(3) builds a new one.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		int menuId = R.menu.radio_list_options_menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuId, menu);

		// Share is forced into the action bar with its icon; when sharing is hidden the item is
		// removed from the menu.
		if (shareActionVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; if expansion began before
		// the menu existed, the spinner starts now through showRefreshAction.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Attach ads if they have become available
		LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, bannerAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled with interruption, and the pending item is dropped so nothing
		// refers to it after the activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true); // Interrupt if needed
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean done = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String currentTrackText = "";
				// Share text comes from the service's now-playing text when it has a track,
				// skipping the no_track placeholder and adding a shareable URI; without a service
				// track the local current item is used; an empty result falls back to the station
				// name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						currentTrackText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUrl())
					{
						if (currentTrackText.length() > 0) currentTrackText += " ";
						currentTrackText += item1.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						currentTrackText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (currentTrackText.length() == 0)
				{
					String stationName = StationNames.getName(this, stationId);
					currentTrackText = getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackText);
				startActivity(intent);
				done = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			}
			// done stays false, so the item is also passed to super.onOptionsItemSelected and its
			// answer decides the return value; the same holds for shuffle_mode_on.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Scroll position and player state are stored before the playlist is rebuilt from
			// resources.
			case R.id.refresh:
			{
				// Remember preferences
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				done = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null,
						Radio73409.this, audioService.getClass());
					startService(i);
				}
				done = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}
		if (!done) // We didn't consume the event
		{
			// Delegate to parent handling
			if (!super.onOptionsItemSelected(item)) return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// State is written on every pause so the list position survives the activity being killed.
		savePlaybackState();
		retainedForConfigChange = false;
	}

	/**
	 * Fills the track info dialog, or starts fetching the track info
	 * for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each optional field shows its heading, divider and text together when non-empty and
			// hides all three otherwise; an empty title shows the track_has_no_title text instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title);
					titleText.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's views are laid out,
						// restoring the position saved in onSaveInstanceState.
						if (scrollView != null) scrollView.post(new Runnable()
						{
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				// A live stream whose URI is not the last failed one is fetched with
				// MetadataFetchTask; a repeat of the failed URI skips the network and shows only
				// the item's own title and description. Errors record the URI in lastBadHtml.
				if (trackItem.type.isLiveStream())
				{
					String badHtml = trackItem.uri;
					boolean isNewBadHtml = isNewBadHtml(badHtml);
					if (isNewBadHtml)
					{
						pendingTrackItem = trackItem;
						MetadataFetchTask.ResultListener trackInfoTaskListener = new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(StreamStatus info)
							{
								showTrackInfo(trackItem, info);
							}

							@Override
							public void onError(String badHtml, int errorCode)
							{
								lastBadHtml = badHtml;
							}
						};
						MetadataFetchTask streamMetadataTask = new MetadataFetchTask(trackInfoTaskListener);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(trackItem.uri); // Run on a separate thread
					}
					else
					{
						showTrackInfo(trackItem, StreamStatus.empty());
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					TrackInfoTask.Callback trackInfoTaskListener = new TrackInfoTask.Callback()
					{
						@Override
						public void showTrackInfo(AudioItem audioItem, StreamStatus info)
						{
							Radio73409.this.showTrackInfo(trackItem, info);
						}

						@Override
						public void trackInfoNotAvailable(AudioItem audioItem)
						{
							// Unreadable tags still show the track's own title and description.
							Radio73409.this.showTrackInfo(trackItem, StreamStatus.empty());
						}
					};
					// Bundled assets are opened through the AssetManager, with the playlist folder
					// prefixed when set, e.g. folder "music" and uri "a.mp3" give "music/a.mp3";
					// other items are read from their URL.
					if (trackItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackItem, trackInfoTaskListener);
						trackInfoTask = assetInfoTask;
						try
						{
							String pathInAssets = trackItem.uri;
							String folder = (playlist != null)? playlist.folder: null;
							if (folder != null && !"".equals(folder)) pathInAssets = folder + "/" + pathInAssets;
							AssetFileDescriptor assetFd = getAssets().openFd(pathInAssets);
							assetInfoTask.execute(assetFd); // Run on a separate thread
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// The dialog removal and toast are posted to the handler, so they run
							// after onPrepareDialog and showDialog have returned.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										final String nsa = getString(R.string.track_info_not_supported_for_asset, trackItem.title);
										Toast.makeText(Radio73409.this, nsa, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else
					{
						UrlMetadataTask urlMetadataTask = new UrlMetadataTask(trackItem, trackInfoTaskListener);
						trackInfoTask = urlMetadataTask;
						urlMetadataTask.execute(trackItem.uri); // Run on a separate thread
					}
				}
			}
			else
			{
				// No pending item means there is nothing to look up, so the progress dialog is
				// removed and an error toast shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Radio73409.this, R.string.track_info_id_file_problem, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults)
	{
		int type;
		boolean granted;
		// Request codes equal the context menu sound type; they map to RingtoneManager constants:
		// 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). The track
		// comes from pendingPermissionTrack saved before asking.
		switch (requestCode)
		{
			case 1:
			{
				// If the permission is denied, the array will be empty.
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				type = 1;
				if (granted)
				{
					setAsSound(pendingPermissionTrack, type);
				}
				break;
			}
			case 2:
			{
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				type = 2;
				if (granted)
				{
					setAsSound(pendingPermissionTrack, type);
				}
				break;
			}
			case 3:
			{
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				type = 4;
				if (granted)
				{
					setAsSound(pendingPermissionTrack, type);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, granted, refused or unrelated.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status re-expands from resources, a
		// SAVED one reloads a file up to 24 hours old, and other statuses change nothing.
		if (playlistExpandable)
		{
			// Refresh the ad
			AdManager.reset();

			PlaylistStatus status = Radio73409_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// If we were in the middle of getting track info, set up so we can resume.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			// The scroll offset is read from the live view at save time so the dialog reopens at
			// the same spot.
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// See if we need to change the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bindService does not deliver this START intent to onStartCommand; it only reaches the
		// service's onBind. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;

				// Start the AudioService
				Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null,
					Radio73409.this, AudioService.class);
				i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Receivers are registered once per start and set to null in onStop, so each onStart
		// registers a fresh set without duplicates.
		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// Brings the controls up to date when the service was still bound from before.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			// If we need to, save the playlist.
			if (!Radio73409_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// A running cache sync is cancelled so its onPostExecute does not redraw a stopped
		// activity.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but has not connected yet; both flags
		// are reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
			// Release the AudioService
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// progressUpdater may be queued on either view, so it is removed from both.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached views are dropped so they are looked up again; a null trackTitleView also
		// makes refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarCustomColor, int titleCustomColor)
	{
		// -1 means no custom toolbar color; the controls keep their background and only the text
		// color is refreshed.
		if (toolbarCustomColor != -1)
		{
			toolbarColor = toolbarCustomColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(titleCustomColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio73409_activity_title);
	}

	@Override
	public void onItemClick(int position)
	{
		// Play the track
		if (position < 0) return;
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Entries use the row index as item id and the action as group id; the ringtone entry also
		// needs isGsmPhone, and the header falls back to a generic title when the row has no item.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem pendingTrackItem = playlist.getItem(trackIndex);
            if (pendingTrackItem != null) menu.setHeaderTitle(pendingTrackItem.title);
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (pendingTrackItem != null) menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			if (ringtoneAllowed && isGsmPhone()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the WRITE_SETTINGS screen; if the user granted
		// it, the saved sound request continues with the storage-permission step, otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Success. Make the request
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Makes sure the storage permission is granted before setting the item
	 * as ringtone, notification sound or alarm sound.
	 *
	 * @param type the request type (1 for ringtone, 2 for notification sound, 3 for alarm sound)
	 * @param trackIndex the item in the #playlist that you want to set
	 */
	private void requestSoundPermission(int type, int trackIndex)
	{
		// First, save the pending permission request
		pendingPermissionType = type;
		// The request is stored before asking because the answer arrives later in a callback that
		// only knows the request code.
		pendingPermissionTrack = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The permission has not been granted
			// Check if we should show a rationale for this
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show the rationale
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								// pendingPermissionType is used as request code, so
								// onRequestPermissionsResult's switch on 1, 2 and 3 maps it back
								// to the sound type.
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Ask for permission, using the pending request type
									ActivityCompat.requestPermissions(Radio73409.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
				case 1: // Ringtone
				{
					setAsSound(trackIndex, 1);
					break;
				}
				case 2: // Notification sound
				{
					setAsSound(trackIndex, 2);
					break;
				}
				case 3: // Alarm sound
				{
					setAsSound(trackIndex, 4);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23 on, changing system settings needs the user's explicit grant; earlier
		// versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// First, save the pending permission request
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		// Show a rationale
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Ask for permission in the system settings
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is kept and reused, its text replaced and shown again; null or empty
			// messages are ignored.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyToolbarColor(int textColor)
	{
		// With -1 the text color comes from the toolbar theme; if no toolbar theme is set,
		// themeColor keeps its previous value, 0xdfffffff at first. accentColor is then derived
		// from the theme and themeColor.
		if (textColor == -1)
		{
			// No text color given, so take one from the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = textColor;
			}
		}
		else
		{
			themeColor = textColor;
		}

		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}

		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(themeColor);
		}

		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the device's ringtone, alarm sound, or notification sound,
	 * given the item's type.
	 *
	 * @param trackIndex the item in the #playlist that you want to set
	 * @param type the type of sound to set
	 * (1 for ringtone, 4 for alarm sound, 2 for notification sound)
	 * @see RingtoneManager
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so the sound is only set while
		// external storage is available.
		boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
		if (!storageAvailable)
		{
			String errorMsg = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}
			if (item != null)
			{
				// Live streams cannot be set as sounds, and a ringtone (type 1) also needs
				// isGsmPhone; other requests go to SetRingtoneService with the item, playlist
				// folder and RingtoneManager type.
				if (item.type.isLiveStream())
				{
					String unableStr = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, unableStr, Toast.LENGTH_LONG).show();
				}
				else if (!isGsmPhone() && (type == 1))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		// The view is looked up lazily and cached, so calls before the controls exist are ignored.
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// Remember the index
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem pendingTrackItem = null;
		{
			// The item comes from the adapter; without an adapter or item nothing is started.
			PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (rvAdapter != null)
				pendingTrackItem = (AudioItem)rvAdapter.getItem(trackIndex);
		}
		if (pendingTrackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				Radio73409.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing trackTitleView makes refreshPlaybackUi write the new now-playing text; if
			// the service is not bound, the same intent is also used to bind so the UI can follow
			// it.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else refreshPlaybackUi();
		}
	}

	/**
	 * Get the title of the sound item,
	 * given the type.
	 *
	 * @param type the type of sound to set
	 * (1 for ringtone, 4 for alarm sound, 2 for notification sound)
	 * @see RingtoneManager
	 * @return the title, like "ringtone"
	 */
	private String getSoundTypeName(int type)
	{
		// Expects RingtoneManager types 1, 2 or 4; any other value throws
		// IllegalArgumentException, so callers must turn the menu's alarm type 3 into 4 first.
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private boolean isNewBadHtml(String html)
	{
		// A null URI is never new, so no fetch starts for it; otherwise any URI other than the
		// last failed one counts as new.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the track info fields before a new track's values are set.
	 */
	void resetTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * New track info starts at the top of the dialog's scroll view.
	 */
	void refreshTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over: clears the task and item so the finished request is neither saved in
	 * the instance state nor cancelled by the progress dialog.
	 */
	void updateTrackInfoState()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void showTrackInfo(final AudioItem item, final StreamStatus info)
	{
		// Lookup state is cleared at once; the dialog work is posted to the main-thread handler,
		// so it runs on that thread whichever thread calls this.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		      handler.post(new Runnable()
			  {
				@Override
				public void run()
				{
					removeDialog(3);
					String description = "";
					// StreamStatus.empty() is compared by reference; for that value only the item's
					// own title and description are shown.
					if (info != null && info != StreamStatus.empty())
					{
						// Stream statistics become five lines joined with the system line
						// separator; for example online != 0 picks the online status text,
						// followed by current/unique listeners, peak, max and bitrate lines.
						String line1 =
							getString(info.online != 0?
								R.string.metadata_status_online:
								R.string.metadata_status_offline);
						String line2 =
							getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						String line3 =
							getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String line4 =
							getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String line5 =
							getString(R.string.metadata_bitrate,
								info.bitrate);
						description = line1 +
							System.getProperty("line.separator") + line2 +
							System.getProperty("line.separator") + line3 +
							System.getProperty("line.separator") + line4 +
							System.getProperty("line.separator") + line5;
						// A non-empty song title is added below the item title after a blank line;
						// otherwise the item title stands alone.
						String newTitle = (info.getSongTitle().length() > 0)?
							item.title + System.getProperty("line.separator") +
								System.getProperty("line.separator") +
									info.getSongTitle():
							item.title;
						trackInfoTitle  = newTitle;
					}
					else
					{
						trackInfoTitle  = item.title;
						description = "";
					}
					// The stream statistics fill the shoutcast field, and artist, album and year
					// are cleared because this path has no tag values for them.
					trackInfoShoutcast  = description;
					trackInfoArtist = "";
					trackInfoAlbum	= "";
					trackInfoYear	= "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo  = true;
					// showDialog(2) runs onPrepareDialog, which fills the dialog from the fields
					// set above.
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			  });
	}

	private boolean isCachedFileAvailable(String filePath)
	{
		// The cache file name is turned into a path by the cache service and checked on disk; a
		// missing service or empty name counts as not available.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
			new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the playback state of the AudioService.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio73409 activity;

		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reconciles each tracked cache entry with the disk and the service: available entries
			// whose file is gone are marked unavailable, DOWNLOADED entries become available or
			// fall back to NONE, stale playing states become STOPPED, and the service's current
			// item gets its live state.
			Playlist currentPlaylist = activity.playlist;
			boolean haveNewState = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Queued downloads are started only when NetworkState reports a mobile connection.
				boolean queueAllowed = NetworkState.isMobileConnected();

				if (activity.audioService != null)
				{
					boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item so no row here is treated as current.
					AudioItem audioServiceItem = playlistMatches?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String trackUrl = item.uri;
						boolean itemIsCurrent = item.isSameAs(audioServiceItem);
						if (activity.audioCacheService.isTracked(trackUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

							// A cached copy stays marked available only while
							// the file still exists.
							if (cacheItem.available)
							{
								if (!activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setAvailable(trackUrl, false);
									haveNewState = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setAvailable(trackUrl, true);
								}
								else
								{
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
								}
								haveNewState = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (queueAllowed && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!playlistMatches || !itemIsCurrent))
							{
								// No longer playing this item
								activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
								haveNewState = true;
							}
						}

						// The service's current row gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves the row's state as it is.
						if (playlistMatches && itemIsCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								boolean streaming = activity.audioService.isStreaming();
								activity.audioCacheService.setStatus(trackUrl,
									streaming?
										CacheItem.CacheState.STREAMING:
										CacheItem.CacheState.PLAYING);
								haveNewState = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(trackUrl,
									CacheItem.CacheState.PAUSED);
								haveNewState = true;
							}
						}
					}
				}
				else
				{
					// Without a service only file availability is reconciled; rows needing no
					// change skip the haveNewState flag through continue.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String trackUrl = item.uri;
						if (activity.audioCacheService.isTracked(trackUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

							if (cacheItem.available)
							{
								if (activity.isCachedFileAvailable(cacheItem.fileName)) continue;
								activity.audioCacheService.setAvailable(trackUrl, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setAvailable(trackUrl, true);
								}
								else
								{
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
								}
							}
							haveNewState = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The Boolean tells onPostExecute whether any state changed and the list needs
			// redrawing.
			return new Boolean(haveNewState);
		}
		
		@Override
		protected void onPostExecute(Object o)
		{
			Boolean haveNewState = (Boolean)o;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && haveNewState && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the state broadcasts of the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's playback does not change these controls.
			if (!isPlayingPlaylist()) return; // Not our playlist

			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String audioServiceStateStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name; valueOf throws for
				// anything else.
				AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(audioServiceStateStr);
				switch (audioServiceState)
				{
				// Preparing shows the now-playing text, switches to the pause button, stops the
				// blink and resets the time to 0:00 before playback begins.
				case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Make sure we are switched to the Pause button
						updatePlayPauseButtons(true);

						// Stop the blinking currentTimeView
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Set to 0:00
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
				case Playing:
					{
						refreshPlaybackUi();

						// Make sure we are switched to the Pause button
						updatePlayPauseButtons(true);

						// Stop the blinking currentTimeView
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
				case Paused:
				{
					// Make sure we are switched to the Play button
					updatePlayPauseButtons(false);

					// Start blinking the currentTimeView
					if (blinkTimer != null) blinkTimer.start();
					break;
				}
				// Stopped resets the seek bar and time, shows the play button and blanks the title
				// unless it already shows the no_track text.
				case Stopped:
					{
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						// Make sure we are switched to the Play button
						updatePlayPauseButtons(false);

						// Stop the blinking currentTimeView
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				default:
					break;
				}

				// Update the adapter
				RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
				if (rvAdapter != null)
				{
					rvAdapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra drives the seek bar when it exists and always the time text;
				// a missing extra reads as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionStr = TimeFormatter.format(position);
					setCurrentTimeText(positionStr);
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					String positionStr = TimeFormatter.format(position);
					setCurrentTimeText(positionStr);
				}
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While the service is stopped, new
				// text is blanked unless the title currently shows no_track; e.g. stopped with
				// title "Song A" and new text "Song B" gives "".
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								trackTitle = "";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				// Server gave an error message
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts of the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is swapped: true when the service has no playlist
				// or is playing the old one, so it should get the new one too.
				boolean playRequested = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				// Modes are taken from the old playlist and the saved default before the swap,
				// because the new playlist's own modes are overwritten with them.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)? playlist.repeatMode: Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist newPlaylist = Radio73409_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The service is synced first so it keeps its current track and state before
					// the list switches to the new instance.
					syncServicePlaylist(newPlaylist);

					playlist = newPlaylist;
					// A loaded or expanded playlist keeps the current repeat mode and takes the
					// default shuffle mode, whatever was saved with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setupAdapter();

					// Saves the loaded playlist with the modes just applied.
					savePlaylist();

					if (playRequested)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the bundled resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playRequested = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)? playlist.repeatMode: Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist newPlaylist = Radio73409_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					syncServicePlaylist(newPlaylist);

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No save here: expandPlaylist asks the manager to save after expanding.
					setupAdapter();

					if (playRequested)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Be sure to remove the progress spinner
				hideRefreshAction();
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only expansion shows the refresh spinner, so only ERROR_EXPANDING hides it; load
				// and save errors leave the UI as it is.
				String statusStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Be sure to remove the progress spinner
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the AudioService, keeping the service's current track
	 * and player state when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// The current track is carried over only when the service's list differs from
				// the one shown until now but is the same playlist as the new one. It is looked
				// up first by the service's index, then by the item, then by its URL. If none of
				// these fits, newPlaylist keeps its own index.
				if (!audioServicePlaylist.matches(playlist))
				{
					// A service playing an unrelated playlist keeps it; nothing is changed and the
					// new playlist is not handed over.
					if (!audioServicePlaylist.isSameAs(newPlaylist)) return;

					// Example: the service's playlist has index 4 and its item equals the
					// service's current item, so 4 is kept; otherwise the index is looked up by
					// item and then by URI, and -1 fails isValidIndex.
					int newIndex = audioServicePlaylist.getCurrentIndex();
					if (newIndex == -1 ||
						!AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem audioServicesCurrentItem = audioService.getCurrentItem();
						if (audioServicesCurrentItem != null)
						{
							newIndex = newPlaylist.indexOf(audioServicesCurrentItem);
							if (newIndex == -1) newIndex = newPlaylist.indexOfUri(audioServicesCurrentItem.uri);
						}
						else newIndex = -1;
					}
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state travels with the new playlist whenever the service
				// had one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_" + "event";
	}

	private void expandPlaylist()
	{
		// Use the Radio73409_PlaylistManager to expand the playlist
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio73409_PlaylistManager.class);
		// The manager gets an empty expander playlist with the name, id and modes, and fills it
		// from the four resource arrays passed as extras before saving it to PlaylistFile.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio73409" + "/radio_playlist_" + "395821" + "_" + "432666" + "_" + "73409";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio73409_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73409_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73409_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73409_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73409_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", Radio73409.PlaylistFile);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// We are now expanding a playlist
		showRefreshAction();
	}

	private void setupAdapter()
	{
		if (recyclerView == null) return;

		// The first playlist creates the adapter with this activity as click and context-menu
		// listener; later playlists are swapped into the existing adapter.
		if (recyclerView.getAdapter() == null)
		{
			// There is no adapter, so this is the first time we've had the playlist
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio73409);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Update the adapter with the current data set
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scroll to last place if possible
		SharedPreferences appPreferences =
			getPreferences(Context.MODE_PRIVATE);
		if (appPreferences != null)
		{
			// Restores the first visible row stored by savePlaybackState in the activity-private
			// preferences, 0 when none was stored.
			int listIndex = appPreferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// If we have a playlist and a pending auto-play, try it now
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean audioPlaylistMatchesNewPlaylist = playlist.matches(audioServicePlaylist);
				// && binds tighter than ||, so this reads !hasTrack() || (isPaused() && !matches).
				// Example: a service that is paused on this same playlist does not auto-start, but
				// one paused on another playlist does. A stopped service starts the track; one that
				// is playing is left alone.
				boolean startIt = (!audioService.hasTrack() ||
					audioService.isPaused() &&
					!audioPlaylistMatchesNewPlaylist);
				if (startIt)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending track-0 request nothing else is done and autoPlayPending is
				// left as it is.
				if (!autoPlayPending) return;

				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean audioPlaylistMatchesNewPlaylist = playlist.matches(audioServicePlaylist);
				boolean startIt = (audioService.hasTrack() ||
					audioService.isPaused() &&
					!audioPlaylistMatchesNewPlaylist);
				if (startIt)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}


	/**
	 * Asks the PlaylistManager to load the saved playlist.
	 *
	 * @param playlistOutOfDateAge the maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long playlistOutOfDateAge)
	{
		// The outcome arrives through PlaylistManagerReceiver: PLAYLIST_LOADED installs the
		// playlist and PLAYLIST_NOT_LOADED rebuilds it from resources.
		Intent picLooperIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.action.LOAD", null,
			this, Radio73409_PlaylistManager.class);
		picLooperIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", Radio73409.PlaylistFile);
		picLooperIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistOutOfDateAge);
		startService(picLooperIntent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, with NO_POSITION, as in an empty list, stored
			// as 0; the player state name and current index are stored too when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences appPreferences =
				getPreferences(Context.MODE_PRIVATE);
			if (appPreferences != null)
			{
				SharedPreferences.Editor editor = appPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Tell the PlaylistManager to save this playlist
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73409.PlaylistManager.action.SAVE", null,
			this, Radio73409_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", Radio73409.PlaylistFile);
		// The playlist object goes to the manager through setCurrentPlaylist because the intent
		// carries only the file name.
		Radio73409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingPlaylist()
	{
		// Both sides must exist and the playlists must match; most UI updates from the service
		// depend on this check.
		return (audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist()));
	}

	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is written only when trackTitleView was cleared, as after playTrack or
				// onStop, so text already set by broadcasts is otherwise left alone.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				// Position -1 means unknown and shows "0:00".
				String timeString = (seekPosition != -1)? TimeFormatter.format(seekPosition): "0:00";
				setCurrentTimeText(timeString);
				
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Any queued updater is removed before posting, so only one one-second chain
					// runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			// Set the icon appropriately
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String s)
	{
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(s);
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms only while the service is playing, on the seek bar
			// when it exists and on the time view otherwise; a -1 position shows "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		// Let's remember this
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist(): null;
		if (audioPlaylist != null) audioPlaylist.shuffleMode = mode;

		// Save it
		SharedPreferences settings = getPlaybackPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		// Tell the user how we did
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			// The service gets the mode through its setter, the local playlist directly, and the
			// name is stored as REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save it
		SharedPreferences settings = getPlaybackPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		// Tell the user how we did
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		SharedPreferences settings = getPlaybackPrefs();
		String modeName = (settings != null)? settings.getString("PLAYLIST_MODE", null): null;
		// A stored mode name wins and must be a ShuffleMode constant, since valueOf throws
		// otherwise; without one the local playlist's mode is used, then the service's, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = (modeName != null)? Playlist.ShuffleMode.valueOf(modeName): null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private SharedPreferences getPlaybackPrefs()
	{
		// A named preferences file for playback modes, separate from the activity-private
		// getPreferences file used for the list position.
		return getSharedPreferences(
			"com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity",
			Context.MODE_PRIVATE);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean isGsmPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
		// available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * update the image buttons on the UI
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Only show the pause button while this playlist is playing
		playing = (playing && isPlayingPlaylist());

		// Example: the service is playing another playlist, so playing becomes false and the play
		// button shows while pause is hidden.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showRefreshAction()
	{
		// With the menu item present the spinner action view is expanded now; otherwise the
		// request is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Show it once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared even when there is no menu item, so a later menu
		// creation does not start the spinner.
		startProgressWhenReady = false;
	}
}

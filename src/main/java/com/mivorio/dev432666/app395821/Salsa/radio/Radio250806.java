/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop controls above the list. The playlist is either built in
 * place from resource arrays or loaded and expanded by the playlist manager service, whose results
 * come back as local broadcasts and are then handed to the audio service. Receivers registered in
 * onStart and unregistered in onStop keep the title, time text, seek bar and buttons in step with
 * the service, and a one-second runnable advances the time while a track plays. The track context
 * menu offers track info, sharing and setting a ringtone, notification or alarm sound, which may
 * pass through write-settings and storage permission prompts that carry pendingType and
 * pendingTrackIndex across. Track info dialog state lives in fields and is saved in the instance
 * state so the dialog can be rebuilt after recreation.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as its own click, item-click and context-menu listener; the PlaylistAdapter is constructed
 * with this activity for each of those roles in refreshList.
 */
public class Radio250806
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when refresh progress was requested before the options menu built refreshItem;
	 * onCreateOptionsMenu sees it and starts the progress then. Saved and restored with the
	 * instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
	 * when set in onCreate.
	 */
	private boolean refreshNeeded;
	/**
	 * Picks the playlist source in onCreate: true sends loading to the playlist manager, false
	 * builds the list from resource arrays directly. It also gates the save in onStop and the
	 * replay in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true when a non-configuration instance is retained and back to false in onPause.
	 */
	private boolean retainingInstance;

	private CacheLoader cacheSession;

	/**
	 * Uri of the last live stream whose lookup gave no stream status. Volatile because it is read
	 * by isNewHtml and written from a posted runnable. isNewHtml compares against it so a repeat
	 * request for that uri skips the metadata task.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
	 * clears it; saved under "ShowingTrackInfo" so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Non-null only while a lookup is pending: set before the progress dialog is shown and cleared
	 * when results arrive, fail or are cancelled. When non-null it is saved as "GettingTrackInfo"
	 * so the lookup restarts after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Each receiver field is null while unregistered; onStart registers only when the field is
	 * null and onStop unregisters and clears it, so each is registered at most once.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
	 * bind in flight is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private int swatchColor;
	/**
	 * Overwritten by applyToolbarColor, which first sets it to themeColor and then to the theme's
	 * accent color when the toolbar theme attribute resolves.
	 */
	private int accentColor = 0xDFFFFFFF;

	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * These flags gate both the context menu entries added in onCreateItemContextMenu and the
	 * matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Besides naming the pending sound type, the positive values are passed as request codes to
	 * requestPermissions, and onRequestPermissionsResult switches on them to choose the
	 * RingtoneManager type.
	 */
	private static final int SOUND_REQUEST_NONE = -1;
	private static final int SOUND_REQUEST_RINGTONE = 1;
	private static final int SOUND_REQUEST_NOTIFICATION = 2;
	private static final int SOUND_REQUEST_ALARM = 3;

	/**
	 * Holds the ringtone request (an SOUND_REQUEST value) and its track while a permission prompt
	 * is open. Every path that ends the request resets both, to SOUND_REQUEST_NONE and -1.
	 */
	private int pendingType = SOUND_REQUEST_NONE;
	private int pendingTrackIndex = -1;

	// Station used in share messages; -1 until resolved
	int stationId = -1;
	/**
	 * The activity's own list. On service connect it may be replaced by the service's matching
	 * playlist object, after which both refer to the same instance.
	 */
	private Playlist playlist;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on first creation. Whichever of
	 * onServiceConnected or refreshList first runs with both a playlist and a service consumes it
	 * and resets it to -1.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	private TextView timeView;
	private TextView titleView;
	private Toast toast = null;
	private String statusText;

	/**
	 * Ids for managed dialogs used with showDialog and removeDialog; onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	private int themeColor = 0xDFFFFFFF;

	private boolean blinkOn = false;
	/**
	 * Each tick flips timeView between visible and invisible. It is started when playback pauses
	 * and stopped on Playing, Stopped, Preparing and in onStop, each of which sets timeView back
	 * to VISIBLE so the time is not left hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds share text. With title "Song", artist "Ann" and year "1999" it gives "Song (Ann,
	 * 1999)". Missing parts are skipped along with their commas, and a title with none of them
	 * stays bare. With no title only the URL is used. The result goes through the listening_to
	 * format, except that an empty message, as for a null item, is returned as an empty string.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					String description = itemTitle + " (";
					if (haveArtist)
					{
						description += artist;
						if (haveAlbum)
						{
							description += ", " + album;
						}
						if (haveYear)
						{
							description += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						description += album;
						if (haveYear)
						{
							description += ", " + year;
						}
					}
					else if (haveYear)
					{
						description += year;
					}
					description += ")";
					itemTitle = description;
				}
				// itemTitle is non-empty here, so the separating space is always added; for
				// example "Song (Ann)" plus a shareable uri gives "Song (Ann) " followed by the
				// uri.
				message = item.hasShareableUrl() ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri : itemTitle;
			}
			else
			{
				// No title, provide track URL
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0)
				{
					message = item.uri;
				}
			}
		}

		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Stores the request first because a permission prompt answers later through
	 * onRequestPermissionsResult, which reads pendingTrackIndex. When storage is already writable
	 * it sets the sound at once and clears the pending pair.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		// The request code passed to requestPermissions is the SOUND_REQUEST value, so the result
		// callback can tell ringtone, notification and alarm apart.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				// Show confirmation dialog
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								// showConfirmDialog hands this one listener to both buttons, so
								// which tells OK from Cancel; OK re-requests the permission with
								// the stored pendingType as request code.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Try again
										ActivityCompat.requestPermissions(Radio250806.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Reset request data
										pendingType = SOUND_REQUEST_NONE;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								pendingType = SOUND_REQUEST_NONE;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Maps the SOUND_REQUEST value to a RingtoneManager type; any other value sets nothing
			// but still clears the pending pair below.
			switch (type)
			{
				case SOUND_REQUEST_RINGTONE :
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SOUND_REQUEST_NOTIFICATION :
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SOUND_REQUEST_ALARM :
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = SOUND_REQUEST_NONE;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load "Radio250806_playlist.json", passing maxAgeMsecs
	 * through as an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMsecs)
	{
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.action.LOAD", null, this, Radio250806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio250806_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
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
		trackInfoItem = null;
	}

	/**
	 * Called from lookup task callbacks, so all view work is posted to the handler. The task and
	 * item are cleared before posting, so a save in between does not store the finished lookup and
	 * a late cancel of the progress dialog has nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (this.handler != null)
		{
			// Dismiss "Getting track info" dialog
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// Compared by identity: the StreamStatus.empty() instance passed for a repeat of
					// lastBadHtml takes the plain-title branch.
					if (info != null && info != StreamStatus.empty())
					{
						String shoutcast;
						String separator = System.getProperty("line.separator");

						// With a non-empty song title the dialog title becomes the item title, a
						// blank line, then the song title; otherwise only the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + separator + separator + info.getSongTitle() :
								item.title;

						// Builds five lines joined by the platform line separator: online or
						// offline, current and unique listeners, peak listeners, max listeners and
						// bitrate.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared on this path, so the dialog shows
					// only the title, status block and item description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// Recorded after the dialog opens: once a live stream gives no status its uri
					// becomes lastBadHtml, and the next request for it shows the title-only dialog
					// without starting a network task.
					if ((info == null || info == StreamStatus.empty()) && item.type.isLiveStream() && isNewHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, which may be the same
	 * object, then stores the enum name under "PLAYLIST_MODE", where getShuffleMode reads it back
	 * first. A null or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service first, then on the activity's list, and stores the enum name
	 * under "REPEAT_MODE" in the audio preferences. A null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so it must branch on which; dismissing by back
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		b.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when wasPlaying is true and the service
	 * is on this playlist. Button views are looked up lazily because the fields can still be null.
	 */
	private void updatePlayButtons(boolean wasPlaying)
	{
		final boolean isPlaying = wasPlaying && isPlayingPlaylist();

		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Null counts as not new. With lastBadHtml still null, every non-null uri is new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Stores the pending request before opening the system write-settings screen, because the
	 * answer returns through onActivityResult, which retries setRingtoneWithPermission with these
	 * values. Cancel or dismiss clears the pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Try again
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset request data
								pendingType = SOUND_REQUEST_NONE;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingType = SOUND_REQUEST_NONE;
						pendingTrackIndex = -1;
					}
				});
	}

	// Apply the playlist state of the audio service to the given list
	private void syncPlaylistWithService(Playlist listPlaylist)
	{
		if (this.audioService != null && listPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds the activity's current list object, no index is
				// remapped; only the player state is copied.
				if (!servicePlaylist.isSameAs(this.playlist))
				{
					if (!servicePlaylist.matches(listPlaylist))
					{
						return;
					}
					// Try to match the current track in service list to one in the list.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item equals the service's
					// current item. Otherwise the current item is searched in the new list, first
					// as an item and then by uri; for example a reordered list finds the track at
					// its new position.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						// Failed to get a matching track index. Try to get it from the service item.
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = listPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = listPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// A failed search leaves -1, which is not valid, so the new list keeps its own
					// current index.
					if (listPlaylist.isValidIndex(trackIndex))
					{
						listPlaylist.setCurrentIndex(trackIndex);
					}
				}
				listPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(listPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, created on first use, and only changes its text. A null or empty message
	 * shows nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			Toast toast = this.toast;
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				this.toast = toast;
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means read the text color of the toolbar theme; if that attribute is missing,
	 * themeColor keeps its previous value. The result tints the play, pause and stop icons with
	 * SRC_IN and colors the title and time text.
	 */
	private void applyToolbarColor(int color)
	{
		// Customize theme color for audio controls
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.themeColor = color;
			}
		}
		else
		{
			this.themeColor = color;
		}
		this.accentColor = this.themeColor; // Default
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// Get the accent color if it exists
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.themeColor);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(this.themeColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and for ringtones that isNonPhoneDevice holds; each
	 * failed check shows a long toast and returns. On success SetRingtoneService gets the item,
	 * playlist folder and type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only TYPE_RINGTONE is subject to this device check; notification and alarm
					// sounds go through regardless.
					if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION. Any other value, including an
	 * SOUND_REQUEST constant, throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * A named preferences file, separate from the activity preferences that getPreferences
	 * returns, which hold the list position and player state.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with what
	 * the audio service is playing. It returns whether any record changed, and onPostExecute then
	 * redraws the whole list. onStop cancels it through cacheTask.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio250806 activity;

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;

			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// Wi-Fi state is read once per pass; queued downloads are resumed only when it is
				// connected.
				final boolean requestedDownloadState = NetworkState.isWifiConnected();
				if (this.activity.audioService != null)
				{
					boolean isCurrent;
					boolean isCurrentIndex;
					AudioItem currentItem;
					// isCurrent means the service is playing this playlist. When it is not, a
					// placeholder from AudioItem.empty() stands in for the current item.
					isCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					String itemUrl;
					int listSize = this.activity.playlist.size();

					// First restore cache state for tracks
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							itemUrl = item.uri;
							isCurrentIndex = item.isSameAs(currentItem);
							if (this.activity.cacheService.isTracked(itemUrl))
							{
								// Item is or was cached
								CacheItem status = this.activity.cacheService.getCacheItem(itemUrl);
								// An available record is marked unavailable when
								// its file is gone.
								if (status.available)
								{
									// Restore availability if needed
									boolean isAvailable = Radio250806.isCachedFile(this.activity, status.fileName);
									if (!isAvailable)
									{
										// No longer available
										this.activity.cacheService.setAvailable(itemUrl, false);
										itemsChanged = true;
									}
								}
								else if (status.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Restore availability if needed
									boolean isAvailable = Radio250806.isCachedFile(this.activity, status.fileName);
									if (isAvailable)
									{
										// Set cached item status to available
										this.activity.cacheService.setAvailable(itemUrl, true);
									}
									else
									{
										// Not cached any more.
										this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}

								// Now restore state for download requests
								CacheItem.CacheState itemState = status.state;
								// Resumes only QUEUED records, only on Wi-Fi, and only for
								// downloadable non-live items.
								if (requestedDownloadState && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
											!item.type.isLiveStream())
									{
										this.activity.cacheService.download(item.uri);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrent || !isCurrentIndex)
									{
										// No longer playing
										this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// Next sync the state of the current track
							if (isCurrent)
							{
								if (isCurrentIndex)
								{
									if (this.activity.audioService.isPlaying())
									{
										// Currently playing the track
										if (this.activity.audioService.isStreaming())
										{
											this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										}
										else
										{
											this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										}
										itemsChanged = true;
									}
									else if (this.activity.audioService.isPaused())
									{
										// Currently paused on the track
										this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// No audio service. Just sync up the cache state of the tracks
					int listSize = this.activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;

							if (this.activity.cacheService.isTracked(itemUrl))
							{
								// Item is or was cached
								CacheItem status = this.activity.cacheService.getCacheItem(itemUrl);
								if (status.available)
								{
									// Restore availability if needed
									boolean isAvailable = Radio250806.isCachedFile(this.activity, status.fileName);
									if (!isAvailable)
									{
										// No longer available
										this.activity.cacheService.setAvailable(itemUrl, false);
										itemsChanged = true;
									}
								}
								else if (status.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Restore availability if needed
									boolean isAvailable = Radio250806.isCachedFile(this.activity, status.fileName);
									if (isAvailable)
									{
										// Set cached item status to available
										this.activity.cacheService.setAvailable(itemUrl, true);
									}
									else
									{
										// Not cached any more.
										this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.cacheService;
			}

			return new Boolean(itemsChanged);
		}

		/**
		 * A cancelled task never touches the list, and an unchanged pass skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Object resultObj)
		{
			Boolean itemsChanged = (Boolean) resultObj;

			if (!isCancelled() && itemsChanged && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					// Data set changed. Notify it.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED merge the new list with the
	 * service and show it; NOT_LOADED falls back to expanding from resources; ERROR with
	 * ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			final boolean wasPlaying;
			// wasPlaying is computed before the playlist field is replaced, since afterwards
			// matches would compare against the new list. It is also true when the service holds
			// no playlist at all.
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the service uses this playlist
				wasPlaying = Radio250806.this.audioService != null &&
						(Radio250806.this.audioService.getPlaylist() == null || Radio250806.this.audioService.getPlaylist().matches(Radio250806.this.playlist));

				// Repeat keeps the current list's mode; shuffle comes from getShuffleMode().
				Playlist.RepeatMode repeatMode = (Radio250806.this.playlist != null) ? Radio250806.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio250806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					syncPlaylistWithService(newPlaylist);

					// Playlist has been loaded. Save the result.
					Radio250806.this.playlist = newPlaylist;

					Radio250806.this.playlist.repeatMode = repeatMode;
					Radio250806.this.playlist.shuffleMode = shuffleMode;

					refreshList(); // Uses current playlist
					// Writes the merged list back through the manager as the saved json.
					savePlaylist();

					if (wasPlaying)
					{
						Radio250806.this.audioService.setPlaylist(Radio250806.this.playlist);
						Radio250806.this.audioService.playerType = 3;
					}
					updatePlaybackUi();

					// A paused track gets its blinking time indicator back once the new list is
					// shown.
					if (Radio250806.this.audioService != null && isPlayingPlaylist() &&
						Radio250806.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Track is paused
						if (Radio250806.this.blinkController != null)
						{
							Radio250806.this.blinkController.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Error loading playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the service uses this playlist
				wasPlaying = Radio250806.this.audioService != null &&
						(Radio250806.this.audioService.getPlaylist() == null || Radio250806.this.audioService.getPlaylist().matches(Radio250806.this.playlist));

				Playlist.RepeatMode repeatMode = (Radio250806.this.playlist != null) ? Radio250806.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Expanded playlist is ready
				Playlist newPlaylist = Radio250806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					syncPlaylistWithService(newPlaylist);

					Radio250806.this.playlist = newPlaylist;

					Radio250806.this.playlist.repeatMode = repeatMode;
					Radio250806.this.playlist.shuffleMode = shuffleMode;

					refreshList(); // Uses current playlist

					if (wasPlaying)
					{
						Radio250806.this.audioService.setPlaylist(Radio250806.this.playlist);
						Radio250806.this.audioService.playerType = 3;
					}
				}

				// Runs even when getCurrentPlaylist gave null, so the progress never stays open
				// after an EXPANDED broadcast.
				hideRefreshProgress(); // Refresh is complete.
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status string
					// that names no constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for exactly the two actions it compares against.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so updates from
	 * other lists in the same service leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int seekPos;
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

				// Enum valueOf fails on a missing STATE extra or on a name that is not a
				// PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkController != null && timeView != null)
						{
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// The play button is shown and the time text starts blinking until the next
					// Playing, Stopped or Preparing state.
					case Paused:
						updatePlayButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
					// seekBar is looked up lazily here. The title is cleared unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkController != null && timeView != null)
						{
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(Radio250806.this.getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					// updatePlayButtons(true) shows pause, since isPlayingPlaylist passed at the
					// top; the seek bar and time restart from zero.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkController != null && timeView != null)
						{
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Any state change redraws every row, so per-row indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is found only by the Stopped case and cleared in onStop, so often only
				// the time text follows the position.
				if (seekBar != null)
				{
					// Use screen controls
					seekPos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					seekPos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);

					// Update time indicator
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string. While the service is stopped and the
				// title is not no_track, the new text is replaced by an empty one; for example a
				// stopped service announcing "Song B" clears a title of "Song A".
				String nowPlaying = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(Radio250806.this.getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
			{
				// The error replaces the title and statusText, so a later Stopped state clears it
				// unless it matches no_track.
				String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	// Audio service connection
	private AudioService audioService;

	/**
	 * On connect the UI is refreshed, the blink resumes if paused, the playlists are reconciled
	 * and any pending auto-play request is served.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; if get() returns null, audioService
			// is null and the null checks below skip the rest.
			Radio250806.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio250806.this.serviceBound = true;

			// Update the playback controls
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist()
					&& Radio250806.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Track is paused
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like none: this activity's list is handed
				// over. A non-empty list that does not match is left in place in both.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Service has a playlist. If it matches ours then use it.
					if (Radio250806.this.playlist.matches(servicePlaylist))
					{
						// Adopting the service's list object makes later changes to either side
						// visible to both.
						Radio250806.this.playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// No playlist in service. Use the one we have.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Start requested track playing, if applicable
				if (autoPlayTrack >= 0)
				{
					// Same rule as refreshList: plays only when the service has no track or is
					// paused on another list; the request is cleared either way and the
					// first-track request is dropped too.
					if (!audioService.hasTrack()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst)
				{
					// Start playing first track
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its reference until onDestroy nulls
			// it.
			Radio250806.this.serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Selects "audio_cache.dat" first, then calls mergeAndDelete with this activity's own
			// cache file name.
			Radio250806.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Radio250806.this.cacheBound = true;

			Radio250806.this.cacheService.selectFile("audio_cache.dat");
			Radio250806.this.cacheService.mergeAndDelete("Radio250806_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Radio250806.this.cacheBound = false;
			Radio250806.this.cacheSession = null;
		}
	};

	/**
	 * The time view is looked up on first use and cached in timeView.
	 */
	private void setTimeText(String timeText)
	{
		if (timeView == null)
		{
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(timeText);
		}
	}

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Sets the current index on the activity's list first, takes the item from the adapter at the
	 * same position, hands the playlist to the service and starts the play action with
	 * TRACK_INDEX. Nothing is sent when the item or service is missing. recyclerView must already
	 * be set.
	 */
	private void playTrack(int pos)
	{
		PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			Intent intent;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", pos);

			// Start play
			startService(intent);

			// Clearing titleView makes updatePlaybackUi, here or after binding, look the view up
			// again and re-read the service's now-playing text.
			this.titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// Binding uses the play intent, and onServiceConnected then refreshes the
				// controls.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Refresh display
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when no title view exists; it is saved with the instance state and
	 * compared with the no_track text by the receiver.
	 */
	private void setTitleText(String titleText)
	{
		this.statusText = titleText;
		if (this.titleView == null)
		{
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(titleText);
		}
	}

	// Handle track clicks - Start playing the selected track
	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (pos < 0)
		{
			return;
		}

		playTrack(pos);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// Handle track context menu
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Set context menu header
				menu.setHeaderTitle(item.title);

				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Use generic header title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isNonPhoneDevice())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Handle track context menu clicks
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case 6: // Show track info
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(id);
					if (infoItem != null)
					{
						infoItem.type.isLiveStream();
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the lookup.
						trackInfoItem = infoItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;

			case 1 : // Set ringtone
				if (ringtoneAllowed)
				{
					// With write-settings access the storage check comes next; without it the
					// system settings screen is opened first and onActivityResult resumes from
					// there.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(SOUND_REQUEST_RINGTONE, id);
					}
					else
					{
						// Request permission first
						requestWriteSettingsPermission(SOUND_REQUEST_RINGTONE, id);
					}
					return true;
				}
				break;

			case 2: // Set notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(SOUND_REQUEST_NOTIFICATION, id);
					}
					else
					{
						// Request permission first
						requestWriteSettingsPermission(SOUND_REQUEST_NOTIFICATION, id);
					}
					return true;
				}
				break;

			case 3 : // Set alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(SOUND_REQUEST_ALARM, id);
					}
					else
					{
						// Request permission first
						requestWriteSettingsPermission(SOUND_REQUEST_ALARM, id);
					}
					return true;
				}
				break;

			case 4 : // Share
				if (shareAllowed)
				{
					String message = null;
					Intent shareIntent = null;
					AudioItem shareItem;
					if (playlist != null)
					{
						shareItem = playlist.getItem(id);
						if (shareItem != null)
						{
							// Create share message
							message = describeTrack(shareItem);
							// An item that yields no title or uri shares the station name instead.
							if (message.length() == 0)
							{
								// Use station name
								message = getString(R.string.listening_to,
										StationNames.getName(this, stationId));
							}

							// Create the share intent
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			default:
			{
				boolean isCurrent;
				boolean isCurrentIndex;

				AudioItem audioItem;
				String itemUrl;
				Intent intent;

				switch (groupId)
				{
					// Builds a PendingIntent that plays this track in AudioService, carrying the
					// playlist id, the manager's action prefix, the title and a PendingIntent that
					// reloads the playlist json. The cache download is started with it so playback
					// follows the download. Each PendingIntent takes a fresh IdGenerator request
					// code, so they stay distinct.
					case 11 : // Play local
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								Playlist localPlaylist = playlist;

								int requestCode;
								PendingIntent playIntent;
								requestCode = IdGenerator.next();
								itemUrl = audioItem.uri;
								String title = audioItem.title;
								// Create the play intent
								intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", id);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
								if (localPlaylist != null)
								{
									intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", localPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio250806_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
								}
								Intent loadIntent = Radio250806_PlaylistManager.createLoadIntent(this, "Radio250806_playlist.json");
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								playIntent = PendingIntent.getService(this, requestCode,
										intent,
										0);

								if (playIntent != null)
								{
									// Calls the bound cache service directly; otherwise the same
									// request goes as a DOWNLOAD intent with the PendingIntent as
									// extra.
									if (cacheService != null)
									{
										cacheService.startDownload(itemUrl, false, true, playIntent);
									}
									else
									{
										intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}
								}
								else
								{
									// Error starting audio service
									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
									return true;
								}
							}
							else
							{
								return true;
							}
						}
						else
						{
							return true;
						}
						break;

					// Same bound-or-intent split as above, but with AUTOPLAY false and no play
					// intent.
					case 12 : // Download
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this
											.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						return true;

					// Needs a bound cache service; otherwise nothing happens.
					case 13 : // Cancel download
						if (playlist != null && cacheService != null)
						{
							audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						return true;

					// Both groups restart the chosen track from its index through playTrack.
					case 14 : // Rewind
					case 15 : // Rewind to start
						playTrack(id);
						break;

					// Acts only when the service is on this playlist and the chosen track is its
					// current one; otherwise the click is consumed silently.
					case 16 : // pause
						if (audioService != null && playlist != null)
						{
							isCurrent = playlist.matches(audioService.getPlaylist());
							isCurrentIndex = isCurrent && playlist.isCurrentIndex(id);
							if (isCurrent && isCurrentIndex)
							{
								// This is the active track. Pause it.
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService
										.getClass());
								startService(intent);
								return true;
							}
						}
						return true;

					case 17 : // stop
						if (audioService != null && playlist != null)
						{
							isCurrent = playlist.matches(audioService.getPlaylist());
							isCurrentIndex = isCurrent && playlist.isCurrentIndex(id);
							if (isCurrent && isCurrentIndex)
							{
								// This is the active track. Stop it.
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService
										.getClass());
								startService(intent);
								return true;
							}
						}
						return true;

					// The active track is stopped and its saved progress zeroed. Any other track
					// only has its progress zeroed, which needs a bound cache service. The list is
					// redrawn when either happens.
					case 18: // Reset position
						if (audioService != null && playlist != null)
						{
							boolean posChanged = false;
							isCurrent = playlist.matches(audioService.getPlaylist());
							isCurrentIndex = isCurrent && playlist.isCurrentIndex(id);
							if (isCurrent && isCurrentIndex)
							{
								// This is the active track. Stop it.
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(id), 0);
								}
								posChanged = true;
							}
							else if (cacheService != null)
							{
								// Reset progress for the selected track
								cacheService.setProgress(playlist.getUri(id), 0);
								posChanged = true;
							}
							if (posChanged)
							{
								// Refresh the display
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;

					// Deletes through the bound cache service, or starts AudioCacheService with
					// the DELETE action and the item's uri.
					case 19 : // Delete
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCachedFile(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
						return true;

					// Groups not listed here go to super.
					default :
						return super.onContextItemSelected(item);
				}

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				return true;
			}
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return Radio250806.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the inflated view
	 * from the trackInfo fields, and each of artist, album, year, status and description shows its
	 * heading, divider and text only when its value is non-empty. For the progress dialog it
	 * starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					TextView textView;
					textView = this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A null or empty title shows the track_has_no_title string.
						textView
								.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
										this.trackInfoTitle :
										getString(R.string.track_has_no_title));
					}

					final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null)
						{
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(this.trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null)
						{
							artistDivider.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null)
						{
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(this.trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null)
						{
							albumDivider.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null)
						{
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(this.trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null)
						{
							yearDivider.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(this.trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(this.trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted so it applies after layout; it runs only when
							// the description is visible, and showTrackInfo sets the offset to 0
							// so new info starts at the top.
							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Radio250806.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Set from the context menu or restored from the saved instance state; null leads to
			// the failure toast at the end.
			final AudioItem item = this.trackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream that already gave no status skips the network task and shows
					// the title-only dialog at once.
					if (isNewHtml(item.uri))
					{
						this.trackInfoItem = item;
						// Both callbacks use the captured item rather than their audioItem
						// parameter. An unavailable result passes StreamStatus.empty(), which
						// showTrackInfo treats as no status.
						TrackInfoTask.Callback notifier = new TrackInfoTask.Callback()
						{
							@Override
							public void showTrackInfo(AudioItem audioItem, StreamStatus resultObj)
							{
								StreamStatus info = (StreamStatus) resultObj;
								Radio250806.this.showTrackInfo(item, info);
							}

							@Override
							public void trackInfoNotAvailable(AudioItem audioItem)
							{
								Radio250806.this.showTrackInfo(item, StreamStatus.empty());
							}
						};

						// Stored before execute so the progress dialog's cancel listener and
						// onDestroy can cancel it.
						StreamMetadataTask task = new StreamMetadataTask(item, notifier);
						this.trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, StreamStatus.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					TrackInfoTask.Callback notifier = new TrackInfoTask.Callback()
					{
						@Override
						public void showTrackInfo(AudioItem audioItem, StreamStatus resultObj)
						{
							StreamStatus info = (StreamStatus) resultObj;
							Radio250806.this.showTrackInfo(item, info);
						}

						@Override
						public void trackInfoNotAvailable(AudioItem audioItem)
						{
							Radio250806.this.showTrackInfo(item, StreamStatus.empty());
						}
					};

					// Assets are read from a file descriptor; other items are looked up by uri in
					// a UrlMetadataTask.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(item, notifier);
						this.trackInfoTask = task;

						try
						{
							String fileName = item.uri;
							String rawFileName = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus "/" plus the uri: folder
							// "radio" and uri "a.mp3" give "radio/a.mp3". A null or empty folder
							// leaves just "a.mp3".
							String assetFileName = rawFileName != null && !"".equals(rawFileName) ?
									rawFileName + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFileName)});
						}
						catch (IOException e)
						{
							// When the asset can't be opened, the lookup state is cleared and a
							// posted runnable dismisses the progress dialog and names the file in
							// a long toast.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null)
							{
								this.handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										String fileName = item.uri;
										String message = getString(R.string.audio_asset_not_include, fileName);

										Toast toast = Toast.makeText(Radio250806.this, message, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
						}
					}
					else
					{
						UrlMetadataTask task = new UrlMetadataTask(item, notifier);
						this.trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast toast = Toast.makeText(Radio250806.this, getString(R.string.getting_track_info_failed), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}
	}

	/**
	 * Each dialog is created once per id until removeDialog. The info dialog keeps its inflated
	 * view in trackInfoView for onPrepareDialog to fill; OK or cancel clears showingTrackInfo so
	 * the dialog is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						});
				return b.create();
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling cancels the task with interruption and removes the dialog, so the
				// next request creates a fresh one. With no task the listener does nothing.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progress;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	// Initialize the activity
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250806_activity_title);
		
		// Replace the player controls stub with the radio controls
		ViewStub audioControls = findViewById(R.id.music_controls);
		if (audioControls != null)
		{
			audioControls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			audioControls.setInflatedId(-1);
			if (audioControls.inflate() == null)
			{
				audioControls.setVisibility(View.GONE);
			}
		}

		// Wire up the play/pause/stop buttons
		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
		{
			this.stopButton = findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		// Get the list view
		this.recyclerView = findViewById(R.id.recycler);
		// The layout is expected to provide the recycler; several methods use recyclerView without
		// a null check.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.stationId == -1)
		{
			this.stationId = StationNames.getDefaultStationId(this);
		}

		boolean dialogRestored;
		if (savedInstanceState != null)
		{
			// dialogRestored becomes true when the info dialog was showing or a lookup was still
			// pending.
			dialogRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = dialogRestored;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
			{
				dialogRestored = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTitleText(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			dialogRestored = false;
		}

		// Extract the starting track index, if any
		final Intent intent = getIntent();
		// The extra is read only on first creation, so a recreated activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;

		if (!Radio250806_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio250806_track_types,
					R.array.Radio250806_track_files);
			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// Passes a day as the max age normally, and 0 when the info dialog was showing or
				// restored.
				long maxAgeMsecs = (!this.showingTrackInfo && !dialogRestored) ? 86400000L : 0L; // 1 day
				loadPlaylist(maxAgeMsecs);
			}
			else
			{
				// Builds the list directly from the four resource arrays with AUTOMATIC source,
				// saved shuffle mode, repeat off and the class name as id, then shows it without
				// the manager.
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.name = "Radio250806/radio_playlist_395821_432666_250806";
				Playlist.PlaylistExpander expander = b.addTracks(this,
						R.array.Radio250806_track_files,
						R.array.Radio250806_track_titles,
						R.array.Radio250806_track_descriptions,
						R.array.Radio250806_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				this.playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Recomputed only on a fresh start; a recreated activity has these flags from the
				// saved state.
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio250806_track_types,
						R.array.Radio250806_track_files);
			}
			// An expansion already in progress gets its refresh progress shown, or deferred until
			// the menu exists.
			if (Radio250806_PlaylistManager.isExpanding(this))
			{
				updateRefreshProgress();
			}
		}

		// Set the stream so the volume controls work in a more complete way
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads, if needed
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor read the theme colors; onToolbarSwatchReady later applies the
		// swatch.
		applyToolbarColor(-1);
	}

	/**
	 * The share item is forced into the action bar with its icon. The refresh item is kept only
	 * when refreshNeeded; a deferred progress request is started once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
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
			// remove the menu item
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded)
		{
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.progressWhenReady)
			{
				// Refresh is waiting on a menu item.
				updateRefreshProgress();
			}
		}
		else
		{
			// remove the menu item
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share text comes from the service's now-playing text unless it is the no_track string, plus
	 * a shareable uri; without a service track it comes from describeTrack on the list's current
	 * item; with neither it names the station. Repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		// Handle menu events and custom events
		switch (item.getItemId())
		{
			case R.id.share:
				String message = "";
				String currentTitle;
				Intent shareIntent;
				if (audioService != null && audioService.hasTrack())
				{
					currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, currentTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Audio service doesn't have a track or isn't running.
					// Look in the playlist that we have.
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					// Nothing playing. Use the station name
					message = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				// Share the message
				startActivity(shareIntent);
				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					// Turn repeat off
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					// Set repeat mode to single song
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					// Set repeat mode to all songs
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;

			case R.id.stop:
				// Stop the audio session
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;

			case R.id.goto_current_track:
				// Not available
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				// The list position is saved before expansion replaces the adapter's playlist, so
				// refreshList can scroll back to it.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			default:
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
		
	}

	/**
	 * Resolution order: the stored "PLAYLIST_MODE" name, then the activity list's mode, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

	/**
	 * Publishes a playlist built without tracks as the manager's current list, then asks the
	 * manager to expand the resource arrays and save the result as json. The refresh progress runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio250806_PlaylistManager.class);

		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
		b.name = "Radio250806/radio_playlist_395821_432666_250806";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.id = getClass().getName();
		Radio250806_PlaylistManager.setCurrentPlaylist(b.build());

		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250806_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250806_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250806_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250806_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio250806_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshProgress();
	}

	// Show the current playlist in the list view
	private void refreshList()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			// Create the list adapter
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_radio250806));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// Scroll to the saved list position, if known
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Handle a pending auto-play request
		if (this.playlist != null && this.audioService != null)
		{
			boolean sameList;
			if (this.autoPlayTrack >= 0)
			{
				sameList = this.playlist.matches(this.audioService.getPlaylist());
				// Auto-play starts when the service has no track, or paused on another list; a
				// service paused on this list stays paused. The request is cleared either way.
				if (!this.audioService.hasTrack() ||
						(this.audioService.isPaused() && !sameList))
				{
					playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayFirst)
				{
					// Returns before the clearing step, which would leave autoPlayFirst false
					// anyway.
					return;
				}
				// Start playing first track
				sameList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.hasTrack() ||
						(this.audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * The list position and player state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		this.retainingInstance = false;
	}

	/**
	 * For expandable playlists, replays the manager's last recorded operation: EXPANDED expands
	 * again, SAVED reloads the json with a day's max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.reset();

			// Check for deferred operation request and replay it
			PlaylistStatus playlistStatus = Radio250806_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L); // 1 day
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read back in onCreate. The scroll offset is captured from the live view
	 * only while the info dialog shows; otherwise it is not saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with the START action unless a binding exists or is under way,
	 * registers the three receivers on the local broadcast manager, then refreshes the controls
	 * from the service state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent;

		// Retrieve player type
		this.playerMode = PodcastPreferences.getPlayerType(this);

		// Prepare to start audio service
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.audioReceiver, broadcastFilter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.ringtoneReceiver, broadcastFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist only when the manager is neither saving nor expanding, then cancels the
	 * cache pass, unbinds, unregisters the receivers, stops the blink, removes the time updater
	 * from timeView and drops the cached title and seek views so they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Radio250806_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.blinkController != null)
		{
			this.blinkController.stop();
		}
		if (this.timeView != null)
		{
			this.timeView.setVisibility(View.VISIBLE);
			this.timeView.removeCallbacks(this.progressUpdater);
		}

		this.titleView = null;
		this.seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels a pending lookup task and drops the item and the service reference before super
	 * runs.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes are SOUND_REQUEST values and map here to RingtoneManager types. A denial
		// does nothing. The pending request is cleared for every code, including ones passed to
		// super.
		switch (requestCode)
		{
			case SOUND_REQUEST_RINGTONE:
			{
				// The length check covers an empty result array, which is what an interrupted
				// prompt delivers.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SOUND_REQUEST_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SOUND_REQUEST_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingType = SOUND_REQUEST_NONE;
		this.pendingTrackIndex = -1;
	}

	/**
	 * The result code is not consulted; access is re-read with canWriteSettings. A retry may still
	 * stop at the storage permission prompt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					// Write settings is now allowed, so set the pending ringtone
					if (pendingType != SOUND_REQUEST_NONE && pendingTrackIndex != -1)
					{
						// Perform the request
						setRingtoneWithPermission(this.pendingType, this.pendingTrackIndex);
					}
				}
				else
				{
					// User did not enable "write settings" mode for this app. Do not set the ringtone.
					this.pendingType = SOUND_REQUEST_NONE;
					this.pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Play hands this playlist to the service and resumes at its current index, or 0 without a
	 * list. Next and previous go through the service when it plays this list, otherwise they move
	 * the local list and redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent;
		RecyclerView.Adapter adapter;

		if (view == null)
		{
			return;
		}

		int viewId = view.getId();

		switch (viewId)
		{
			case R.id.pause :
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.play :
				if (audioService != null)
				{
					Playlist playlist = Radio250806.this.playlist;

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Set resume index
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					// Start play
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.next :
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				break;

			case R.id.prev :
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
			{
				// A missing list or null mode counts as OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						// Turn repeat on (track)
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Turn repeat on (playlist)
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Turn repeat off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. The toolbarTheme value is passed as
	 * applyToolbarColor's color, where -1 means read the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTheme)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			// Customize the audio controls
			LinearLayout controlsWrapper = findViewById(R.id.music_controls);
			if (controlsWrapper != null)
			{
				controlsWrapper.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(toolbarTheme);
	}

	/**
	 * True only when a service is bound and its playlist matches this one; most UI updates and
	 * receiver actions depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Static with the activity passed in so CacheSyncTask can call it. False without a cache
	 * service or for a null or empty name; otherwise the cache service resolves the path and the
	 * file's existence decides.
	 */
	private static boolean isCachedFile(Radio250806 activity, String filePath)
	{
		return activity.cacheService != null && filePath != null && filePath.length() > 0
				&& new File(activity.cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check if the user has allowed "write settings" permission
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * True when no TelephonyManager is available or its phone type is anything but
	 * PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean isNonPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the first fully visible row as "listIndex", using 0 when none is fully visible, plus
	 * the player state name and current index. playlist.playerState must be non-null for name().
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// Save current position in the playlist
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);
					final Playlist playlist = this.playlist;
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

	/**
	 * Expands the refresh action view now if the menu item exists; otherwise sets
	 * progressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshProgress()
	{
		boolean progressWhenReady;

		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
		this.progressWhenReady = progressWhenReady;

	}

	private void hideRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this playlist. The title is re-read only when titleView is
	 * null, as after onStop or playTrack. A position of -1 shows "0:00". While playing, an earlier
	 * updater post is removed before a new one, so one update chain runs.
	 */
	private void updatePlaybackUi()
	{
		if (this.audioService != null && isPlayingPlaylist())
		{
			if (this.audioService.hasTrack())
			{
				// Restore active track title, if available
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				// Use current position
				int position = this.audioService.getPosition();

				// Update time indicator
				String playbackTime = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(playbackTime);

				if (this.audioService.isPlaying() && this.timeView != null)
				{
					// Continue updating the display
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// Set the play button
			updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Reschedules itself each second while the service plays, on seekBar when it exists and on
	 * timeView otherwise, and stops once playback is not playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Radio250806.this.audioService != null)
			{
				if (Radio250806.this.seekBar != null)
				{
					int position = Radio250806.this.audioService.getPosition();
					if (position != -1)
					{
						// Update time based on position
						Radio250806.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						// Update time to zero
						Radio250806.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Continue updating the display
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Update time based on position
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					// Continue updating the display
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The intent carries only the file name, so the list to save is published as the manager's
	 * current playlist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio250806.PlaylistManager.action.SAVE", null, this, Radio250806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio250806_playlist.json");
		Radio250806_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
}

/*
 * Shows one radio station's track list with play, pause and stop controls, and drives playback by
 * sending action intents to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio73400_PlaylistManager, whose broadcasts replace the playlist field, refresh the
 * RecyclerView adapter and hand the playlist to the service. onStart binds the service and
 * registers three local receivers, and onStop undoes both and saves an expandable playlist. A
 * long-press menu offers track info, looked up by background tasks behind dialogs 3 and 2,
 * sharing, and setting a track as a system sound once the write-settings and storage permissions
 * are granted.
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
 * Implements the row-click and context-menu callbacks of PlaylistAdapter as well as the button
 * click listener, so list rows, long-press entries and the control buttons all end in methods of
 * this class.
 */
public class Radio73400 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean flag = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key as they stand.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause, so it is
	 * true only between those two calls.
	 */
	private boolean configChanging;

	public Radio73400() {
		super();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array rather than being coded here, so they
		// can change without touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Resolves the foreground color and tints the playback views with it. A color of -1 asks for
	 * the toolbar theme's text color; any other value is used as given. accentColor is then
	 * derived from the toolbar theme, falling back to themeColor.
	 */
	private void applyToolbarColor(int color) {
		// -1 means: take the text color from the toolbar theme.
		if (color == -1) {
			// When no toolbar theme attribute resolves (id 0), themeColor keeps its previous
			// value, which is 0xdfffffff before any theme was applied.
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// Seeded with themeColor so the accent still has a value when the theme lookup below finds
		// nothing.
		accentColor = themeColor;
		int bgTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (bgTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, bgTheme), themeColor);
		}

		// Each view is looked up afresh and any of them may be absent from the inflated controls
		// layout, so every one is null-checked before tinting.
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(themeColor);
		}
		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(themeColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves toolbarColor and the controls background unchanged; the text color
		// is applied in either case, and -1 there falls back to the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Request codes 1 to 3 are passed through the permission flow and come back in
	 * onRequestPermissionsResult; 50 is kept apart from them so onActivityResult can tell the
	 * write-settings screen's result from others.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Sound types are what setAsSound hands to SetRingtoneService and what soundTypeName maps to a
	 * display string; they are not the same numbers as the request codes.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;
	/**
	 * Both hold a set-as-sound request while the user is in a dialog or on a system screen; -1
	 * means nothing is pending, and every cancel, denial or completion puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Remembers the request, then asks in a dialog whether to open the system screen for the
	 * write-settings permission. Only the positive button leaves the activity; the result returns
	 * through onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		// Asks the user to grant WRITE_SETTINGS in the system settings.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// A negative or any other button clears the pending request, so a later
						// settings result cannot act on a stale track index.
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The package uri selects which app's write-settings switch the system
							// screen shows.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		// The result code is not looked at; whether the switch was turned on is read again from
		// canWriteSettings. If granted, the saved request goes on to the storage-permission step,
		// otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must still be set, since a cancel in the dialog may have cleared
				// them before the settings screen returned.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		// The per-app write-settings check exists only from API 23 (M); earlier versions grant it
		// at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog with back or a tap outside goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio73400_activity_title);

		// The controls row is a ViewStub swapped for radio_controls. With NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated, since their ids live in
		// radio_controls.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list is set up without a null check, so audio_main must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Records whether a track-info lookup was running when the state was saved; it later
		// decides the maximum playlist age.
		boolean gettingTrack = false;

		// -1 is the unset value, replaced by the default station before anything uses stationId.
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// onSaveInstanceState stores this item only while it is non-null, so a restored item
			// means a lookup was interrupted by the recreation.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrack = trackInfoItem != null;

			trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again at once so it survives a rotation; setTrackTitle also
			// stores it back into statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores the refresh-menu flags so onCreateOptionsMenu can keep the refresh item and
			// replay a pending progress indicator.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a first creation; after a recreation the track it
		// named is not started again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on each creation; refreshList and onServiceConnected start track 0 only while
		// this flag is true.
		needsPlaylistLoad = false;
		// While the manager is still loading or expanding, no new request is sent; the result
		// arrives through PlaylistManagerReceiver.
		boolean loading = Radio73400_PlaylistManager.isLoadingOrExpanding(this);

		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio73400_track_types,
					R.array.Radio73400_track_files);

			if (playlistExpandable) {
				// Load the playlist from the previously-saved file.
				refreshPending = true;
				// The age goes to the manager as MAX_AGE_MILLISECS: 86,400,000 ms (24 × 60 × 60 ×
				// 1000, one day) on a plain start, and 0 when restoring with the info dialog
				// showing or a lookup pending.
				long ageMs = 0L;
				if (!showingTrackInfo && !gettingTrack) {
					ageMs = 86400000L;
				}
				requestLoadPlaylist(ageMs);
			} else {
				// Not expandable; build it from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio73400/radio_playlist_395821_432666_73400";
				Playlist.PlaylistExpander withResources = expander.addTracks(this,
						R.array.Radio73400_track_files, R.array.Radio73400_track_titles,
						R.array.Radio73400_track_descriptions, R.array.Radio73400_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = currentShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same id expandPlaylist gives the playlist it hands
				// the manager.
				withResources.id = getClass().getName();
				playlist = withResources.build();

				refreshList();
			}
		} else {
			// With the manager busy, a fresh start works out whether the list is expandable and
			// keeps the refresh item only then; after a recreation the restored flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio73400_track_types,
						R.array.Radio73400_track_files);
				refreshPending = playlistExpandable;
			}
			// The progress indicator is shown only while expanding, not while just loading.
			if (Radio73400_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keeps the rotation at creation time in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Applies the theme's text color now; onToolbarSwatchReady may later replace it with the
		// swatch colors.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// --- Toolbar options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Share is pinned to the action bar when shareVisible, otherwise removed. The refresh item
		// survives only while refreshPending; its MenuItem is kept so showRefreshProgress can
		// expand its action view, and a progress request made before the menu existed
		// (progressPending) is replayed here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the parent's three-argument overload, with false as its
		// last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave handled false are also passed to super, and the method returns false
		// only when super declines as well.
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.goto_current_track:
			{
				handled = true;
				// This screen always answers with a toast here and does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.refresh:
			{
				handled = true;
				// The scroll position is saved first so refreshList can return to the same row
				// after the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.share:
			{
				handled = true;

				// The share text is chosen in order: the service's now-playing text plus the
				// current item's shareable uri; else describe of the playlist's current item; else
				// listening_to with the station name. For example, now playing "X" with shareable
				// uri U gives listening_to("X") + " " + U.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describe(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(it);
			}
		break;

		case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

		case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

		case R.id.repeat_mode_off:
			// Each repeat option counts as handled only when a playlist exists; without one the
			// click goes on to super.
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			}
			break;

		case R.id.stop:
			{
				handled = true;
				if (audioService != null) {
					// The stop intent targets the bound service's own class, so startService
					// delivers the action to that running service.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		default:
			break;
		}

		if (!handled) {
			boolean superResult = super.onOptionsItemSelected(item);
			if (!superResult) {
				return false;
			}
		}

		return true;
	}

	// --- Context menu

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the track index and its group id is the action that
		// onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share. An invalid index builds no menu at all.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only for a real item; a null item gets the generic header and
			// no info entry.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry needs both the ringtoneAllowed flag and a phone radio.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track index set in onCreateItemContextMenu; -1 marks an entry
		// that this screen did not add, which goes to super.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Group 6 is handled before the switch and always consumes the selection, even when no
		// playlist or item exists.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					item.type.isLiveStream();
					// trackInfoItem must be set before showDialog(3), since onPrepareDialog for
					// that dialog reads it to start the lookup.
					trackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:	// Use as ringtone
			// Setting a sound needs write-settings first and then storage; when write-settings is
			// already granted the flow goes straight to the storage step, otherwise
			// requestWriteSettings resumes it from onActivityResult.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_RINGTONE, trackIndex);
				} else {
					requestWriteSettings(REQUEST_RINGTONE, trackIndex);
				}
			}
			return true;

		case 2:	// Use as notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
				} else {
					requestWriteSettings(REQUEST_NOTIFICATION_SOUND, trackIndex);
				}
			}
			return true;

		case 3:	// Use as alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_ALARM_SOUND, trackIndex);
				} else {
					requestWriteSettings(REQUEST_ALARM_SOUND, trackIndex);
				}
			}
			return true;

		case 4:	// Share
			// The share text comes from describe; an empty result falls back to listening_to with
			// the station name, as in the options menu.
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String text = describe(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									StationNames.getName(this, stationId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		case 11:	// Download and play
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Live streams and non-downloadable items are skipped, since only a finished file
				// can be played from the cache.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Every PendingIntent gets a fresh request code from IdGenerator, so the
					// system does not merge it with an earlier one built from an equal intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent autoPlayIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
							null, this, AudioService.class);
					autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
					autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
					if (currentPlaylist != null) {
						autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio73400_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
					}
					// The reload PendingIntent, also with its own request code, carries the
					// manager's load intent for the saved playlist file inside the auto-play
					// intent.
					Intent reloadIntent = Radio73400_PlaylistManager.createLoadIntent(this, "Radio73400_playlist.json");
					autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

					if (autoPlayPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// When bound, the cache service is called directly; otherwise the same request
					// is sent as a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
					// attached.
					if (cacheService != null) {
						cacheService.startDownload(item.uri, false, true, autoPlayPendingIntent);
					} else {
						// Start the service running (we're not bound).
						Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
								autoPlayPendingIntent);
						startService(intent);
					}
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:	// Download
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// A bound cache service is asked directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY false starts the service.
					if (cacheService != null) {
						cacheService.download(item.uri);
						return true;
					}
					// Start the service running (we're not bound).
					Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

		case 13:	// Cancel download
			// Cancelling a download is only possible through a bound cache service; without one
			// the selection is consumed and nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			return true;

		case 14:
		case 15:	// Play the track
			// Groups 14 and 15 both play the track through playTrack.
			playTrack(trackIndex);
			eventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:	// Pause
			// Pause and stop act only when the service is playing this same playlist and the
			// chosen row is its current track; for any other row the selection is consumed
			// silently.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 17:	// Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 18:	// Reset play position
			// For the current track, playback is stopped and the saved position zeroed. For any
			// other track only the position is zeroed, and only with a bound cache service. The
			// list is redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:	// Delete the cached file
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// Deletes through a bound cache service, otherwise starts the service with a
					// DELETE intent for the item's uri.
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
						return true;
					}
					// Start the service running (we're not bound).
					Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
					startService(intent);
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
		// device without it.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Intent extra naming the track to start on creation; AUTO_PLAY_NONE (-1) means none, and
	 * refreshList or onServiceConnected reset it to -1 once used.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final int AUTO_PLAY_NONE = -1;
	private int autoPlayTrack = AUTO_PLAY_NONE;

	/**
	 * refreshMenuItem is null until the menu is built or while refresh is removed. progressPending
	 * means progress was asked for before the item existed; refreshPending means the refresh item
	 * should be kept.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean refreshPending;

	/**
	 * Expanding the refresh item's action view is what shows the progress; with no item yet, the
	 * request is only recorded so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// The menu isn't ready yet; show progress once it is.
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Collapses the action view if there is one and in any case drops a pending request, so a menu
	 * built later starts without progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Asks the manager service to load the saved playlist file with the given maximum age; the
	 * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void requestLoadPlaylist(long ageMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.action.LOAD",
				null, this, Radio73400_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73400_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageMilliseconds);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays, passed as resource
	 * ids, and to save it after expanding. The answer is PLAYLIST_EXPANDED or ERROR, and progress
	 * stays visible until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio73400_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio73400/radio_playlist_395821_432666_73400";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The skeleton playlist with name, modes and id is handed over through the manager's
		// static slot before the service is started, so it is in place when the manager reads it.
		Radio73400_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio73400_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio73400_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio73400_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio73400_track_types);

		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73400_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The first three keys go to this activity's own preferences through getPreferences; the
	 * shuffle and repeat modes go to the shared preferences file named by STATE_TO_SAVE.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String STATE_TO_SAVE = "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity";

	/**
	 * Opens the shared preferences file used for PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences(STATE_TO_SAVE, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// A saved mode wins; without one the playlist's mode, then the service's, then SEQUENTIAL
		// is used. For example, with nothing saved, no playlist and a service in SHUFFLE, SHUFFLE
		// is returned. A saved name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode mode = null;
		String savedMode = prefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1), as with an empty list or no fully visible row, is saved as 0 so
			// refreshList scrolls to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(STATE_LIST_INDEX, position);
					// The player state and current index are saved only when a playlist exists;
					// the scroll position is saved either way.
					if (playlist != null) {
						ed.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(STATE_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so the list is
		// rebound to the same adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_radio73400));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play runs only when both playlist and service are known. It starts the track only
		// if the service is stopped, or paused on a different playlist. For example, autoPlayTrack
		// 2 with the service paused on this same playlist starts nothing, yet autoPlayTrack is
		// still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				// Reset whether or not the track played, so the request fires at most once.
				autoPlayTrack = -1;
			} else if (needsPlaylistLoad) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, needsPlaylistLoad is left as it was.
				return;
			}
			needsPlaylistLoad = false;
		}
	}

	/**
	 * Saves the current playlist to the JSON file through the manager, which answers with
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.action.SAVE",
				null, this, Radio73400_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73400_playlist.json");
		Radio73400_PlaylistManager.setCurrentPlaylist(playlist);	// The manager reads the playlist from here.
		startService(intent);
	}

	/**
	 * Moves the service's current position into newPlaylist when the service plays an equivalent
	 * but different playlist object. It first trusts that playlist's current index if its item is
	 * still the service's current item. Otherwise it searches newPlaylist by item, then by uri. If
	 * nothing matches, the index stays -1 and isValidIndex keeps it from being applied. If the
	 * service's playlist does not match at all, the method returns and the service keeps its own
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens when either the service or the new playlist is missing.
		if (audioService != null && newPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				// Called before matches is used on the service's playlist.
				Playlist.ensureInitialized();
				// When the service's playlist matches this.playlist, the index search is skipped
				// and only the player state and playlist are handed over.
				if (!playingPlaylist.matches(playlist)) {
					if (!playingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = playingPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied in both cases, so the new playlist reflects what the
				// service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached unless the early return fired; from here the service plays newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * playlistExpandable is kept in the instance state and decides whether onRestart reloads and
	 * onStop saves. needsPlaylistLoad asks for track 0 to start once the service is ready.
	 */
	private boolean playlistExpandable;
	private boolean needsPlaylistLoad;

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first connection is still pending; onStop
		// clears both flags after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so a start and stop pair registers each one once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter
					= new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter
					= new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows whatever playback state is already known; with no service yet it returns at once
		// and onServiceConnected refreshes later.
		refreshPlaybackUi();
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both service and playlist exist and the playlist compares as the same as
		// the service's.
		return (audioService != null && playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshPlaybackUi() {
		// Does nothing unless the service is playing this screen's playlist, so another screen's
		// playback never shows here.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			// The title is fetched from the service only when titleView is null; playTrack and
			// onStop null it to force that refresh.
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			// A position of -1 shows as "0:00"; any other value is formatted by TimeFormatter.
			String duration = pos != -1 ? TimeFormatter.format(pos) : "0:00";
			setTimeText(duration);
			if (audioService.isPlaying() && timeView != null) {
				// Any earlier post is removed first, so only one progress chain ticks each 1000
				// ms.
				timeView.removeCallbacks(progressRunnable);
				timeView.postDelayed(progressRunnable, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	private void playTrack(int trackIndex) {
		// The index is set before anything else, so the list shows the chosen row even when the
		// service is not bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		// The item comes from the adapter; a missing item or service stops here without sending
		// anything.
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Forces the title to be refreshed from the service.
		titleView = null;
		// When not yet bound, the same play intent is used to bind, and onServiceConnected
		// refreshes the UI once the connection arrives.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on return. An EXPANDED status expands again; a
		// SAVED status reloads with a one-day maximum age (86,400,000 ms); any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio73400_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long ageMs = 86400000L;	// 24 hours
				requestLoadPlaylist(ageMs);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The lookup item is saved only while a lookup is pending; onCreate reads its presence as
		// gettingTrack.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position on every pause so refreshList can return to it.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is still saving or expanding.
		if (playlistExpandable && !Radio73400_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task is cancelled and dropped, so its onPostExecute skips the redraw.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds even when the bind is still pending, since bindService was already called with
		// this connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		// Dropping the view references makes the next refresh look them up and fetch the title
		// again.
		titleView = null;
		seekBar = null;
		if (timeView != null) {
			// Stops the progress chain that was posted on timeView.
			timeView.removeCallbacks(progressRunnable);
		}
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled before the activity is torn down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	// --- BROADCAST RECEIVER ---
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// --- BROADCAST RECEIVER ---
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Decides, before the playlist field is replaced, whether the service should get the
			// new playlist: it does when it has no playlist or plays the old one.
			boolean recreateServicePlaylist = false;

			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					recreateServicePlaylist = true;
				}
				// The repeat mode carries over from the old playlist (OFF when none); the shuffle
				// mode comes from currentShuffleMode, where a saved preference wins.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio73400_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Synced before the field is replaced, since syncServicePlaylist compares the
					// service's playlist with the old one.
					syncServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshList();
					// The loaded playlist is saved back through the manager right away.
					savePlaylist();
					if (recreateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					refreshPlaybackUi();
					// A paused service on this playlist makes the time blink again after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Saved playlist is not loaded or needs to be expanded
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					recreateServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// No save is needed here, since expandPlaylist asked the manager to save after
				// expanding.
				Playlist expandedPlaylist = Radio73400_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					syncServicePlaylist(expandedPlaylist);
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshList();
					if (recreateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
				return;
			}
			// Only an ERROR broadcast reaches the status switch; PLAYLIST_SAVED needs no action.
			// Of the error statuses only ERROR_EXPANDING hides the progress, since only an
			// expansion shows it.
			if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev432666.app395821.Salsa.radio.Radio73400.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// --- BROADCAST RECEIVER ---
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only interested if a track from our playlist is playing
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				// Audio playback state changed
				String stateString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

				// Each state sets the buttons and the blinking: Preparing shows the new title and
				// zeroes the time; Stopped resets progress and clears a real title; Playing
				// refreshes the UI; Paused starts blinking.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// After any state change the list is redrawn so row markers follow the playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches show the position as text; the seek bar moves as well when one has
				// been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no_track string.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Cleared while stopped
						title = "";
					}
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the title; a missing message leaves
				// the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73400_activity_title);
	}

	private static String eventName() {
		// Yields "radio_event": "Radio" lowercased plus the "_event" suffix.
		return ("Radio").toLowerCase() + "_event";
	}

	// Handles a click on a whole row of the list
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", year "1999" and a uri give
	 * listening_to("Song (A, 1999) <uri>"). With only an album you get "Song (Album)". Without a
	 * title only the uri is used. A non-empty result is wrapped in listening_to; with no text an
	 * empty string is returned.
	 */
	private String describe(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With artist: "Song (A)", "Song (A, Album)" or "Song (A, Album, 1999)". Without
				// artist or album only the year remains, as "Song (1999)"; album without artist
				// gives "Song (Album)" or "Song (Album, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The uri is appended, after a space, only when the item has a shareable url;
				// otherwise the title stands alone.
				text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// With no title, only a non-empty uri is used; if that is empty too, the empty
				// string is returned without listening_to.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		if (text.length() == 0) {
			return text;
		}
		return getString(R.string.listening_to, text);
	}

	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {

		// The task and item are cleared at once, so the finished lookup is neither saved in the
		// instance state nor cancelled by the progress dialog.
		trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {

			// The dialog work is posted to the handler, so it runs on the thread that created the
			// activity whichever thread the callback came from.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is filled and shown,
					// with its scroll reset to the top.
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the track info fields before a new track's values are set.
	 */
	void resetTrackInfo() {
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
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over (the screen has no live indicator of its own to grey): clears the task and
	 * item, as showTrackInfo does, so the finished request is neither saved in the instance state
	 * nor cancelled by the progress dialog.
	 */
	void setLiveIndicatorGrayness() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	private void fillTrackInfo(AudioItem item, StreamStatus trackInfo) {
		String trackStatusString;
		// StreamStatus.empty() is compared by identity. The shared empty instance and null both lead
		// to the title-only layout.
		if (trackInfo != null && trackInfo != StreamStatus.empty()) {
			String separatorLine = System.getProperty("line.separator");

			// A non-empty song title is added below the item title after two line separators; for
			// example item "Station" and song "Tune" give "Station", a blank line, then "Tune".
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + separatorLine + separatorLine + trackInfo.getSongTitle()
					: item.title;

			// An online value of 0 reads as offline. Any other value reads as online.
			trackStatusString = getString(trackInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separatorLine +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separatorLine +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separatorLine +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separatorLine +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackStatusString = "";
		}

		// Artist, album and year are always blanked, so onPrepareDialog hides those rows; the
		// description comes from the item.
		trackInfoShoutcast = trackStatusString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewUrl(String url) {
		// lastBadHtml holds the uri of a station with no metadata, a saved response, or "" after
		// an invalid one. A url equal to it is not new, so onPrepareDialog shows empty info
		// without a new request; null is never new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fields shared between the lookup callbacks, the two dialogs and the instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * volatile because the live-stream callbacks write it directly rather than through the
	 * handler.
	 */
	volatile String lastBadHtml;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the gathered track info and dialog 3 is the progress shown while a lookup
		// runs; both are created once and refilled in onPrepareDialog each time they are shown.
		switch (id) {
		case 2:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so a later recreation does
						// not show the dialog again.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case 3:
	        ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setMessage(getString(R.string.getting_track_info));
	        dialog.setIndeterminate(true);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress cancels the running task and removes the dialog, so
					// the next showDialog(3) builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
	        return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the trackInfo fields, or starts a lookup for dialog 3.
		switch (id) {
		case 2:
			// Nothing is filled unless the info is meant to be showing and the view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView textView;
			View headingView;
			View lineView;

			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title string instead of a blank line.
				String text = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(text);
			}

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			// Each of the five sections shows its heading, line and text only for a non-empty
			// value and hides all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The saved scroll offset is restored only here, in the description section,
					// and posted so it runs after layout, when the scroll range is known.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Restore the scroll position once the layout is done.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Each time the progress dialog is shown, a lookup is started for trackInfoItem; a
			// missing item posts a toast and removes the dialog.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Toast.makeText(Radio73400.this, R.string.no_track_info_empty_list, Toast.LENGTH_LONG)
									.show();
							removeDialog(3);
						}
					});
				}
				break;
			}

			if (item.type.isLiveStream()) {
				// A live stream whose uri equals lastBadHtml gets empty info at once instead of
				// another network request.
				if (!isNewUrl(item.uri)) {
					showTrackInfo(item, StreamStatus.empty());
					break;
				}
				this.trackInfoItem = item;
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					@Override
					public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
						// A good answer clears lastBadHtml; a saved response or invalid answer
						// stores it and shows empty info; each error clears the task and item,
						// removes the progress and shows a toast.
						lastBadHtml = null;
						Radio73400.this.showTrackInfo(item, info);
					}

					public void onSavedResponse(String html) {
						lastBadHtml = html;
						Radio73400.this.showTrackInfo(item, StreamStatus.empty());
					}

					public void onReceiveInvalidResponse() {
						lastBadHtml = "";
						Radio73400.this.showTrackInfo(item, StreamStatus.empty());
					}

					public void onReceiveTimeoutError() {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio73400.this, R.string.error_network_timeout,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					public void onReceiveTransferError(int statusCode) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio73400.this, R.string.error_network_transfer,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					public void onReceiveMalformedUriError() {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio73400.this, R.string.error_invalid_uri,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					@Override
					public void trackInfoNotAvailable(AudioItem audioItem) {
						// Stores the uri so the next request for this station skips the network
						// and shows empty info.
						lastBadHtml = item.uri;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio73400.this, R.string.error_unknown_network_error,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};
				// trackInfoTask is kept so the progress dialog's cancel and onDestroy can stop it.
				StreamMetadataTask task = new StreamMetadataTask(item, listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
			} else {
				this.trackInfoItem = item;
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					@Override
					public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
						Radio73400.this.showTrackInfo(item, info);
					}

					@Override
					public void trackInfoNotAvailable(AudioItem audioItem) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio73400.this, R.string.error_unknown_network_error,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};

				// Asset paths are prefixed with the playlist's folder when it is non-empty; for
				// example folder "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset()) {
					// Read the metadata from the asset file itself.
					AssetInfoTask task = new AssetInfoTask(item, listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String subfolder = playlist != null ? playlist.folder : null;
						String fileName = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio73400.this,
											getString(R.string.asset_not_found, item.uri),
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// Items that are neither live streams nor assets have their metadata read from
					// their uri.
					UrlMetadataTask task = new UrlMetadataTask(item, listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case R.id.play:
			// Play hands the service this playlist and the current index, or 0 when there is no
			// playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:

			// While the service plays this playlist the step goes to the service; otherwise only
			// the local playlist index moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:

			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
				// saved or current mode.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

		case R.id.indicator_repeat:
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
				// missing playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
	 */
	Toast toast = null;

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Playlist playlist;

	private CacheLoader cacheHandle;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Default foreground and accent colors until applyToolbarColor resolves them from the theme or
	 * swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarColor;
	private int accentColor = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * -1 until onCreate fills in the default station.
	 */
	int stationId = -1;
	private int lastRotation = -1;
	private String statusText;
	/**
	 * Toggled by each blink tick; stopBlinking leaves the time view visible whatever its value.
	 */
	private boolean titleBlinkOn = false;

	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;

	private AudioCacheService cacheService;
	private AudioService audioService;
	private boolean cacheBound;

	/**
	 * Created with the activity, so it posts to that thread's looper; the lookup callbacks use it
	 * to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the position text, and the seek bar when one exists, then posts itself again after
	 * 1000 ms while the service is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private void setTimeText(String timeText) {
		// The time view is found lazily and kept until onStop clears nothing but the other
		// references; a missing view makes this a no-op.
		if (timeView == null) {
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up on first use; without one only the time text is reset.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Playing counts only for this playlist, so another screen's playback leaves the play
		// button visible here.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			// While this playlist plays, the pause button replaces the play button.
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				// While playing, pause is shown and play was hidden above; otherwise pause is
				// hidden.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible; used while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(titleBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time view visible, so it never stays hidden after a blink;
		// without a time view nothing is stopped.
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Both the local playlist and the service's playlist get the mode, and it is saved by name
		// so currentShuffleMode prefers it later.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The repeat mode goes to the service through its setter, to the local playlist, and to
		// preferences under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setAsSound(int trackIndex, int type) {
		// Nothing is set without mounted external storage; the toast names the sound type through
		// soundTypeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Check that trackIndex is valid and get the AudioItem.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Live streams can't be set as a sound, and a ringtone is refused on a device
					// without telephony.
					if (item.type.isLiveStream()) {
						Toast
								.makeText(this, getString(
										R
												.string.unable_to_set_live_stream,
										soundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						// A ringtone can't be set on devices without telephony.
						if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
							Toast
									.makeText(this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist's folder and the sound type;
							// its answer is broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
									item);
							intent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							intent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast
							.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage,
									soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Requests the WRITE_EXTERNAL_STORAGE permission at runtime.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Three paths: not granted with a rationale shows a dialog whose OK asks the system; not
		// granted without one asks the system directly; already granted sets the sound now and
		// clears the pending request. The system's answer arrives in onRequestPermissionsResult
		// under the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio73400.this,
									new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission has already been granted
		switch (requestCode) {
		case REQUEST_RINGTONE:
			setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_SOUND:
			setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM_SOUND:
			setAsSound(trackIndex, SOUND_TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String soundTypeName(int type) {
		int id;
		// Maps a sound type to its display string; for example SOUND_TYPE_ALARM (4) gives the
		// alarm_sound string, and any type other than 1, 2 or 4 throws IllegalArgumentException.
		if (type != SOUND_TYPE_ALARM) {
			switch (type) {
			case SOUND_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			id = R.string.alarm_sound;
		}
		return getString(id);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions, int[] grantResults) {
		// The track index comes from pendingTrackIndex, saved when the request was made; a denial
		// does nothing, and the pending request is cleared in every case.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
			}

			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
			}

			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult
				(requestCode,
					permissions,
					grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The service instance is taken from the binder's reference, so this works only for a
			// binder of type ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			// The UI is refreshed and blinking restarted before the playlist handover below.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist == null || audioService == null) {
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				// When the service already plays an equal playlist, this screen adopts the
				// service's object, so later index and mode changes reach both.
				if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);

					// Update the adapter with the service's playlist.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

			} else {
				// The service has no playlist yet; give it ours.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);
			}

			// A pending auto-play track wins over the needsPlaylistLoad start at track 0; either
			// one clears both flags.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				needsPlaylistLoad = false;
			} else if (needsPlaylistLoad) {
				// Start at track 0
				playTrack(0);
				needsPlaylistLoad = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The cache service instance comes from the binder's reference; selectFile is called
			// before mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio73400_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the cache handle.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	private void setTrackTitle(String title) {
		// statusText keeps the title for the instance state and for the checks against the
		// no_track string.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean cachedFileExists(String filename) {
		// False when the cache service is not bound or the name is empty; otherwise the path comes
		// from the cache service.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Reconciles the cache entries of this playlist's tracks with their files on disk and with the
	 * playback state, off the main thread. The radio field must be set before execute, and
	 * onPostExecute redraws the list when anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio73400 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (radio.playlist != null && radio.cacheService != null) {
				// Queued downloads are started only while Wi-Fi is connected.
				boolean canDownload = NetworkState.isWifiConnected();

				if (radio.audioService != null) {
					boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When another playlist plays, the empty item stands in as current, so
					// isCurrent compares against it.
					AudioItem current = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int n = radio.playlist.size();
					for (int trackIndex = 0; trackIndex < n && !isCancelled(); trackIndex++) {
						AudioItem item = radio.playlist.getItem(trackIndex);
						if (item != null) {
							String from = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (radio.cacheService.isTracked(from)) {
								CacheItem cacheItem = radio.cacheService.getCacheItem(from);
								// An available entry stays available only if its file
								// still exists. A DOWNLOADED entry becomes available
								// again, or drops back to NONE when the file is gone.
								if (cacheItem.available) {
									// Still available only if the file exists.
									if (!radio.cachedFileExists(cacheItem.fileName)) {
										radio.cacheService.setAvailable(from, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.cachedFileExists(cacheItem.fileName)) {
										radio.cacheService.setAvailable(from, true);
									} else {
										radio.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;

								// A QUEUED entry starts downloading only on Wi-Fi and only for a
								// downloadable, non-live item.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										radio.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrent)) {
									radio.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: playing and streaming
							// gives STREAMING, playing gives PLAYING, paused gives PAUSED; in any
							// other state it is left as is.
							if (isPlayingThisPlaylist && isCurrent) {
								CacheItem.CacheState playState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								radio.cacheService.setStatus(from, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run: available entries with a missing
					// file become unavailable, and DOWNLOADED entries become available again or
					// drop to NONE.
					int n = radio.playlist.size();
					for (int trackIndex = 0; trackIndex < n && !isCancelled(); trackIndex++) {
						AudioItem item = radio.playlist.getItem(trackIndex);
						if (item != null) {
							String from = item.uri;
							if (radio.cacheService.isTracked(from)) {
								CacheItem cacheItem = radio.cacheService.getCacheItem(from);
								if (cacheItem.available) {
									if (radio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.cacheService.setAvailable(from, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (radio.cachedFileExists(cacheItem.fileName)) {
										radio.cacheService.setAvailable(from, true);
									} else {
										radio.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.cacheService;
			}

			// The flag is boxed because the raw AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not touch the list.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask cacheRefreshTask;

	/**
	 * Sent to the service as the PLAYER_TYPE extra and assigned to its playerType field on each
	 * handover.
	 */
	private static final int PLAYER_TYPE = 3;
	/**
	 * Replaced in onStart by the value read from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
}

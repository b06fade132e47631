/*
 * Drives a radio playlist screen: tracks are listed in a RecyclerView, AudioService is bound to
 * play, pause, stop and skip them, and its local broadcasts update the play buttons, status title
 * and elapsed time. The playlist is either built straight from resource arrays or loaded, expanded
 * and saved through Radio73394_PlaylistManager, whose result broadcasts replace the shown list.
 * Context-menu commands, keyed by group id, set ringtone, notification or alarm sounds after a
 * permission round trip, share tracks, manage cached downloads, control playback or fetch track
 * info into a dialog. Dialog contents and refresh flags survive recreation in the instance-state
 * bundle, while shuffle, repeat and list position go to preferences.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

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

public class Radio73394 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private String statusText;
  /**
   * onCreate replaces the -1 with StationNames' default station, so the share fallbacks always
   * have a station to name.
   */
  int stationId = -1;                                            // -1 = not set
  private int toolbarColor;
  /**
   * When true and no autoplay index is pending, the next service connection or refreshList starts
   * track 0 and then clears the flag. onCreate resets it to false on each creation.
   */
  private boolean needsPlaylistLoad;
  /**
   * Decides whether the list comes from the playlist manager's load and expand steps, whether the
   * refresh action is offered, and whether onStop and onRestart save or reload the playlist. It is
   * kept across recreation under "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * Non-null only while a track-info lookup is wanted or running for this item. It is saved as
   * "GettingTrackInfo", and finding it on restore makes onCreate load the playlist with a maximum
   * age of 0 instead of one day.
   */
  AudioItem trackInfoItem;
  /**
   * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none. The service
   * connection or refreshList consumes it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog, restored through a posted scrollTo so a recreated
   * dialog reopens at the same place.
   */
  int trackInfoScrollY;
  private int lastRotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True while the track-info dialog (id 2) is up; both its OK button and its cancel listener
   * clear it, and onPrepareDialog fills the dialog's views only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Kept only while the menu shows the refresh item; null means a spinner request must wait in
   * progressPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set while a configuration change retains state and cleared again by the next onPause.
   */
  private boolean configChanging;
  /**
   * Records that the refresh spinner should run but the menu item did not exist yet;
   * onCreateOptionsMenu replays it.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item; when false, onCreateOptionsMenu removes it.
   */
  private boolean refreshPending;
  /**
   * The activity's playlist. When the bound service already holds the same playlist, that service
   * instance replaces this one so both share one current index.
   */
  private Playlist playlist;
  private TextView titleView;
  private TextView timeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private Radio73394.AudioServiceReceiver audioReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * permissionRequestCode and pendingTrackIndex travel together through the permission and
   * settings round trips: the request code chooses the sound type (1, 2 or 3) and the index the
   * track. Every end of the flow, granted, denied or cancelled, resets both to -1.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private Radio73394.CacheSyncTask cacheRefreshTask;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /** Whether the track whose info is shown is a live stream. */
  boolean trackIsStream;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is set once onServiceConnected runs; serviceBinding marks a bind that was asked
   * for. onStart checks both so a second bind is never started, and onStop unbinds when either is
   * set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * cacheService is filled only through cacheConnection; while it is null, download and delete
   * commands go to AudioCacheService as start intents instead.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheLoader cacheHandle;
  /**
   * Gates for the context menu: ringtone, notification and alarm items are offered only when their
   * flag is true, while sharing starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Created with the Looper of the thread that constructs the activity, so runnables posted from
   * task callbacks run there.
   */
  private final Handler handler = new Handler();
  /**
   * Next visibility for the elapsed-time view; the blink runnable applies it and then flips it.
   */
  private boolean titleBlinkOn = false;
  private Radio73394.PlaylistManagerReceiver playlistReceiver;
  private Radio73394.SetRingtoneReceiver ringtoneReceiver;
  /**
   * The running track-info lookup, if any. Cancelling the progress dialog, onDestroy and
   * stopTrackInfoTimer cancel it; showTrackInfo and onTrackInfoReady clear it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Holds the text handed to the last metadata error callback. isNewSource compares a track's url
   * against it, and it is kept across recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio73394_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is delegated to the shared static checker, keyed by "material".
    return parentChecker.isReachable(this, "material");
  }

  private static String analyticsEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private boolean isPlayingThisPlaylist() {
    // False when the service is unbound or the activity has no playlist; otherwise the playlists
    // are compared with isSameAs rather than by reference.
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the one on
   * screen instead of queueing another. Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * The text is stored before the view is touched, so it is saved in the instance state even if
   * the title view cannot be found yet.
   */
  private void setStatusText(String text) {
    this.statusText = text;
    if(this.titleView == null) {
      this.titleView = this.findViewById(R.id.track_title);
    }

    if(this.titleView != null) {
      this.titleView.setText(text);
    }

  }

  /**
   * Maps the sound types used here to display names: 1 gives the ringtone name, 2 the notification
   * name and 4 the alarm name. Type 3 or any other value throws IllegalArgumentException, so
   * callers must first translate request code 3 to type 4.
   */
  private String soundName(int ringtoneType) {
    int resId;
    switch(ringtoneType) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
        resId = R.string.alarm_sound;
    }

    return this.getString(resId);
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index with an item,
   * a non-live track, and a phone radio when the type is 1 (ringtone). The first failing check
   * shows a long toast; passing all starts SetRingtoneService with the item, the playlist folder
   * and the type.
   */
  private void applySound(int trackIndex, int ringtoneType) {
    // "mounted" is the value Environment uses for mounted external storage.
    if("mounted".equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.soundName(ringtoneType)}), Toast.LENGTH_LONG).show();
          } else if(this.hasPhoneService() || ringtoneType != 1) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Stores the request so permission callbacks can resume it, then either applies the sound at
   * once when write-external-storage is already granted, or asks for it. The asking path leaves
   * both fields set until onRequestPermissionsResult or the dialog clears them.
   */
  private void requestSetAudio(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // After an earlier refusal, a confirm dialog explains the request first; OK (-1, the
      // positive button) asks the system, while Cancel (-2) or dismissal drops the pending
      // request.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case -1:
                ActivityCompat.requestPermissions(Radio73394.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio73394.this.permissionRequestCode);
                return;
              case -2:
              default:
                Radio73394.this.permissionRequestCode = -1;
                Radio73394.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio73394.this.permissionRequestCode = -1;
            Radio73394.this.pendingTrackIndex = -1;
          }
        });
      } else {
        // No explanation needed, so the system prompt is shown directly; its answer arrives in
        // onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // Request codes become sound types here: 1 gives 1 (ringtone), 2 gives 2 (notification) and
      // 3 gives 4 (alarm), matching soundName's accepted values.
      switch(requestCode) {
        case 1:
          this.applySound(trackIndex, 1);
          break;
        case 2:
          this.applySound(trackIndex, 2);
          break;
        case 3:
          this.applySound(trackIndex, 4);
          break;
      }

      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }

  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; the cancel
   * listener covers back-press or outside-touch dismissal, which fires neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener);
    builder.create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.applySound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.applySound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.applySound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Reset runs after every result, granted or not, so a later grant cannot act on a stale track.
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  private boolean canWriteSettings() {
    // Before Android M no write-settings grant exists, so the check passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Explains why system-settings access is needed, and on OK opens this package's "modify system
   * settings" screen with request code 50; onActivityResult then retries requestSetAudio with the
   * stored code and index. Cancel or dismissal drops the request.
   */
  private void applyBrowseRationale(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
            Radio73394.this.startActivityForResult(intent, 50);
            return;
          case -2:
          default:
            Radio73394.this.permissionRequestCode = -1;
            Radio73394.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio73394.this.permissionRequestCode = -1;
        Radio73394.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * A device whose TelephonyManager is unavailable counts as having a phone, so only a reported
   * PHONE_TYPE_NONE blocks ringtones.
   */
  private boolean hasPhoneService() {
    TelephonyManager telMan = (TelephonyManager)this.getSystemService("phone");
    if(telMan != null) {
      return telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      return true;
    }
  }

  /**
   * Plays via the service: the playlist's index is moved first, the adapter must return an item
   * for that index, and the service must be bound, otherwise nothing starts. The service receives
   * this playlist before the play intent carrying the track index.
   */
  private void playTrack(int trackIndex) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem currentItem = null;
    if(adapter != null) {
      currentItem = (AudioItem)adapter.getItem(trackIndex);
    }

    if(currentItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
      this.startService(serviceIntent);
      // Clearing the cached title view makes updateControls reload the status text from the
      // service, since it only does so while titleView is null.
      this.titleView = null;
      if(!this.serviceBound) {
        this.serviceBinding = true;
        // Flag 1 is BIND_AUTO_CREATE; onServiceConnected then calls updateControls, which the
        // bound branch below calls directly.
        this.bindService(serviceIntent, this.playerConnection, 1);
      } else {
        this.updateControls();
      }
    }

  }

  /**
   * Applied to both the activity's and the service's playlist so they do not disagree, then
   * committed under "PLAYLIST_MODE", where currentShuffleMode reads it first. A null or empty
   * message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }

    Playlist serviceList = null;
    if(this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    }

    if(serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if(toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }

  }

  /**
   * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and it is
   * stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }

  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int colorBackground, int colorText) {
    if(colorBackground != -1) {
      this.toolbarColor = colorBackground;
      LinearLayout musicControls = this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColor(colorText);
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * If the refresh item is not in the menu yet, the request is parked in progressPending and
   * replayed by onCreateOptionsMenu; otherwise its action view is expanded at once.
   */
  private void updateRefreshProgress() {
    boolean setPending = true;
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      setPending = false;
    }

    this.progressPending = setPending;
  }

  private void stopRefreshProgress() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.progressPending = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio73394_activity_title);
    ViewStub audioControlsStub = this.findViewById(R.id.music_controls);
    if(audioControlsStub != null) {
      audioControlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
      audioControlsStub.setInflatedId(-1);
      if(audioControlsStub.inflate() == null) {
        audioControlsStub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if(this.stopButton == null) {
      this.stopButton = this.findViewById(R.id.stop);
    }

    if(this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Set only when still -1, so a station id already in place before onCreate is kept.
    if(this.stationId == -1) {
      this.stationId = StationNames.getDefaultStationId(this);
    }

    // Set when a track-info lookup was in flight before recreation; it forces the load below to
    // accept no cached playlist.
    boolean playlistMissing = false;
    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.trackInfoItem != null) {
        playlistMissing = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setStatusText(this.statusText);
      }

      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // Launch extras are read only on a fresh start, so recreation after rotation does not replay
    // the autoplay request.
    if(intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.needsPlaylistLoad = false;
    // If the manager is already loading or expanding, no new load starts; the flags are only set
    // so the menu and spinner match the work in progress.
    if(!Radio73394_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73394_track_types, R.array.Radio73394_track_files);
      if(this.playlistExpandable) {
        this.refreshPending = true;
        long maxAge = 0L;
        if(!this.showingTrackInfo && !playlistMissing) {
          // Example: with no dialog pending the limit is 86,400,000 ms, so a saved playlist up to
          // one day old is used; with the info dialog showing or pending the limit is 0.
          maxAge = 24L * 60L * 60L * 1000L; // 1 day in milliseconds
        }

        this.startLoadPlaylist(maxAge);
      } else {
        // Without expandable entries the playlist is built in place from the four resource arrays,
        // with the saved shuffle mode and repeat off, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73394/radio_playlist_395821_432666_73394";
        expander = expander.addTracks(this, R.array.Radio73394_track_files, R.array.Radio73394_track_titles, R.array.Radio73394_track_descriptions, R.array.Radio73394_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        this.playlist = expander.build();
        this.refreshList();
      }
    } else {
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73394_track_types, R.array.Radio73394_track_files);
        this.refreshPending = this.playlistExpandable;
      }

      // An expansion still running after recreation gets its refresh spinner back.
      if(Radio73394_PlaylistManager.isExpanding(this)) {
        this.updateRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)this.getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if(display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 tells applyThemeColor to take the text color from the toolbar theme.
    this.applyThemeColor(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share item is pinned to the action bar with its icon when sharing is visible, else
   * removed. The refresh item stays only while refreshPending, and a parked spinner request is
   * replayed now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if(this.shareVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if(menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.refreshPending) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.progressPending) {
        this.updateRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to a superclass overload that also takes the inflater and a false flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding, so refreshList can scroll back to it after
        // the expanded list arrives.
        this.saveListPosition();
        this.expandPlaylist();
        analyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        // Builds share text: "listening to" the service's now-playing text, plus the current
        // item's url if shareable. If the service has no track, the playlist's current item is
        // described; if all are empty, the station name is used.
        String shareText = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          // The placeholder "no track" text is not worth sharing, so it is skipped like an empty
          // string.
          if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.hasShareableUrl()) {
            if(shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.describeTrack(this.playlist.getCurrentItem());
        }

        if(shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
        }

        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(sendIntent);
        handled = true;
        break;
      // Repeat choices count as handled only with a playlist loaded; otherwise the superclass gets
      // the item.
      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      // Shuffle choices are applied but reported unhandled, so the superclass also sees them.
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if(this.audioService != null) {
          Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(i);
        }
        handled = true;
        break;
      default:
        handled = false;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if(trackIndex == -1) {
      return super.onContextItemSelected(item);
    } else {
      int command = item.getGroupId();
      // Group 6 is track info: the track is stored and progress dialog 3 is shown, whose
      // onPrepareDialog starts the lookup.
      if(command == 6) {
        if(this.playlist != null) {
          AudioItem track = this.playlist.getItem(trackIndex);
          if(track != null) {
            track.type.isLiveStream();
            this.trackInfoItem = track;
            this.showDialog(3);
          }
        }
      } else {
        boolean needsNotify = false;
        Intent shareIntent = null;
        switch(command) {
          case 1:
            // Sound commands run only when their type is allowed. With write-settings access
            // granted they go to the storage-permission step; otherwise the settings screen is
            // offered first. Each returns true either way.
            if(this.ringtoneAllowed) {
              if(this.canWriteSettings()) {
                this.requestSetAudio(1, trackIndex);
              } else {
                this.applyBrowseRationale(1, trackIndex);
              }
            }

            return true;
          case 2:
            if(this.notificationAllowed) {
              if(this.canWriteSettings()) {
                this.requestSetAudio(2, trackIndex);
              } else {
                this.applyBrowseRationale(2, trackIndex);
              }
            }

            return true;
          case 3:
            if(this.alarmAllowed) {
              if(this.canWriteSettings()) {
                this.requestSetAudio(3, trackIndex);
              } else {
                this.applyBrowseRationale(3, trackIndex);
              }
            }

            return true;
          case 4:
            // A track that yields no description is shared as "listening to" the station name
            // instead.
            if(this.shareAllowed) {
              if(this.playlist != null) {
                AudioItem track = this.playlist.getItem(trackIndex);
                if(track != null) {
                  String string = this.describeTrack(track);
                  if(string.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", string);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if(shareIntent != null) {
                this.startActivity(shareIntent);
              }
            }

            return true;
          case 11:
            if(this.playlist != null) {
              AudioItem track = this.playlist.getItem(trackIndex);
              // Download-then-play applies only to downloadable, non-live tracks. A play intent
              // carrying track index, playlist id, manager prefix, title and a playlist-reload
              // PendingIntent is wrapped so the cache service can start playback after the
              // download.
              if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Each PendingIntent gets a fresh request code from IdGenerator, so it does not
                // match and replace an earlier one with the same intent.
                int playIntentId = IdGenerator.next();
                Playlist playlist = this.playlist;
                String autoPlayTrackTitle = track.title;
                Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                if(playlist != null) {
                  playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", playlist.id);
                }

                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73394_PlaylistManager.getActionPrefix());
                if(autoPlayTrackTitle != null && !autoPlayTrackTitle.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", autoPlayTrackTitle);
                }

                Intent loadIntent = Radio73394_PlaylistManager.newLoadIntent(this, "Radio73394_playlist.json");
                // The reload intent lets playback reload this station's playlist file.
                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                if(pendingIntent != null) {
                  // With the cache service bound, the download starts directly; otherwise a
                  // DOWNLOAD start intent with autoplay true carries the same PendingIntent.
                  if(this.cacheService != null) {
                    this.cacheService.startDownload(track.uri, false, true, pendingIntent);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                  }

                  analyticsEventName();
                  this.getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }

            return true;
          case 12:
            if(this.playlist != null) {
              AudioItem track = this.playlist.getItem(trackIndex);
              if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Download only, with autoplay false, under the same downloadable and non-live
                // conditions.
                if(this.cacheService != null) {
                  this.cacheService.download(track.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                  this.startService(intent);
                }
              }
            }

            return true;
          case 13:
            // Cancelling needs the bound cache service; without it the command does nothing.
            if(this.playlist != null && this.cacheService != null) {
              AudioItem track = this.playlist.getItem(trackIndex);
              if(track != null) {
                this.cacheService.cancelDownload(track.uri);
              }
            }

            return true;
          // Both play commands break out of the switch rather than return.
          case 14:
          case 15:
            this.playTrack(trackIndex);
            break;
          case 16:
            // Pause and stop act only on the track the service is currently playing from this
            // playlist.
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              Intent pIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(pIntent);
            }

            return true;
          case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              Intent sIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              this.startService(sIntent);
            }

            return true;
          case 18:
            // Resets a track's saved progress to 0. The current track is also stopped first; any
            // other track is reset only with the cache service bound. The list is redrawn only
            // when something was reset.
            if(this.audioService != null && this.playlist != null) {
              if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.audioService.stopPlayback();
                if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                }

                needsNotify = true;
              } else if(this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                needsNotify = true;
              }

              if(needsNotify) {
                RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
                if(adapter1 != null) {
                  adapter1.notifyDataSetChanged();
                }
              }
            }

            return true;
          case 19:
            if(this.playlist != null) {
              AudioItem track = this.playlist.getItem(trackIndex);
              if(track != null) {
                // With the cache service bound the file is deleted directly; otherwise a DELETE
                // start intent carries the track uri.
                if(this.cacheService != null) {
                  this.cacheService.deleteCachedFile(track.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", track.uri);
                  this.startService(intent);
                }
              }
            }

            return true;
          default:
            return super.onContextItemSelected(item);
        }

        analyticsEventName();
        this.getActivityTitleForAnalytics();
      }

      return true;
    }
  }

  @Override
  public final void onItemClick(int trackIndex) {
    if(trackIndex < 0) {
      return;
    }

    this.playTrack(trackIndex);
    analyticsEventName();
    this.getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
      AudioItem item = this.playlist.getItem(trackIndex);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs both the allowed flag and a phone radio, mirroring the check in applySound.
      if(this.ringtoneAllowed && this.hasPhoneService()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationAllowed) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmAllowed) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareAllowed) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  //
  // Audio service connection
  //

  private ServiceConnection playerConnection = new ServiceConnection() {
    // On connect the service reference and bound flag are set, controls refreshed and blinking
    // started if paused on this playlist. A non-empty service playlist that matches ours replaces
    // ours; an empty or missing one receives ours. A pending autoplay index wins over
    // needsPlaylistLoad, which otherwise starts track 0.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Radio73394.this.audioService = (AudioService)binder.serviceReference.get();
      Radio73394.this.serviceBound = true;
      Radio73394.this.updateControls();
      if(Radio73394.this.audioService != null && Radio73394.this.isPlayingThisPlaylist() && Radio73394.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Radio73394.startTimeBlink(Radio73394.this);
      }

      if(Radio73394.this.playlist != null && Radio73394.this.audioService != null) {
        Playlist servicePlaylist = Radio73394.this.audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          if(Radio73394.this.playlist.isSameAs(servicePlaylist)) {
            Radio73394.this.playlist = servicePlaylist;
            Radio73394.this.audioService.playerType = 3;
            Radio73394.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio73394.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio73394.this.audioService.setPlaylist(Radio73394.this.playlist);
          Radio73394.this.audioService.playerType = 3;
          Radio73394.this.audioService.setAutoPlay(false);
        }

        if(Radio73394.this.autoPlayTrack >= 0) {
          Radio73394.this.playTrack(Radio73394.this.autoPlayTrack);
          Radio73394.this.autoPlayTrack = -1;
          Radio73394.this.needsPlaylistLoad = false;
        } else if(Radio73394.this.needsPlaylistLoad) {
          Radio73394.this.playTrack(0);
          Radio73394.this.needsPlaylistLoad = false;
        }
      }

    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Radio73394.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Once connected the cache service switches to "audio_cache.dat" and merges in and deletes
    // this screen's "Radio73394_cache.dat".
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Radio73394.this.cacheService = (AudioCacheService)binder.serviceReference.get();
      Radio73394.this.cacheBound = true;
      Radio73394.this.cacheService.selectFile("audio_cache.dat");
      Radio73394.this.cacheService.mergeAndDelete("Radio73394_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Dropping cacheBound and cacheHandle leaves cacheService set.
      Radio73394.this.cacheBound = false;
      Radio73394.this.cacheHandle = null;
    }
  };

  private void setPlayingState(boolean isPlaying) {
    // A service playing some other playlist shows as stopped here, so play is visible and pause
    // hidden.
    isPlaying = isPlaying && this.isPlayingThisPlaylist();
    if(this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(isPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(isPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  private Playlist.ShuffleMode currentShuffleMode() {
    // Order of sources: the saved "PLAYLIST_MODE" preference, then the playlist's mode, then the
    // service's, then SEQUENTIAL. A stored name that is not a constant makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences prefs = this.getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if(shuffleMode == null) {
      if(this.playlist != null) {
        return this.playlist.shuffleMode;
      }

      if(this.audioService != null) {
        return this.audioService.getShuffleMode();
      }

      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  @Override
  public void onClick(View view) {
    if(view != null) {
      int viewId = view.getId();
      if(viewId == R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist, play starts at track 0.
          playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
          this.startService(playIntent);
          analyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if(viewId == R.id.pause) {
        if(this.audioService != null) {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
      } else if(viewId == R.id.stop) {
        if(this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      } else if(viewId == R.id.prev) {
        if(this.isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(prevIntent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.next) {
        if(this.isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(nextIntent);
        } else if(this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else {
        if(viewId == R.id.indicator_shuffle) {
          if(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        } else if(viewId == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch(repeatMode) {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
      }
    }

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
      this.bindService(startIntent, this.playerConnection, 1);
    }

    if(this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new Radio73394.AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Radio73394.SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Radio73394.PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    // Refreshes the controls right away in case the service was already bound and playing.
    this.updateControls();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio73394_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        this.startLoadPlaylist(24L * 60L * 60L * 1000L); // 1 day in milliseconds
      }
    }

  }

  /**
   * This shared file holds shuffle and repeat modes; the list position uses getPreferences, which
   * is private to this activity.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  private void saveListPosition() {
    if(this.layoutManager != null) {
      // No fully visible row gives -1, which is stored as 0 so the restore scrolls to the top.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();
    this.saveListPosition();
    this.configChanging = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Radio73394_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistToDisk();
    }

    if(this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }

    // A pending bind is unbound too, since bindService registered the connection even before it
    // connected.
    if(this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if(this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    Radio73394.stopTimeBlink(this);
    this.titleView = null;
    this.seekBar = null;
    if(this.timeView != null) {
      // Stops the one-second progress ticks posted on the time view.
      this.timeView.removeCallbacks(this.progressRunnable);
    }

    this.stopRefreshProgress();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshPending);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.requestSetAudio(this.permissionRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds "title (album, artist, year)" with only the parts present, then adds the URL if the
   * item allows it. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)".
   * A non-empty result is wrapped in the listening_to text. A null track, or one with no title and
   * no URL, gives an empty string.
   */
  private String describeTrack(AudioItem track) {
    String trackInfo = "";
    if(track != null) {
      String trackTitle = track.title;
      if(trackTitle != null && trackTitle.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasAlbum || hasArtist || hasYear) {
          String detail = trackTitle + " (";
          if(hasAlbum) {
            detail = detail + album;
            if(hasArtist) {
              detail = detail + ", " + artist;
            }

            if(hasYear) {
              detail = detail + ", " + year;
            }
          } else if(hasArtist) {
            detail = detail + artist;
            if(hasYear) {
              detail = detail + ", " + year;
            }
          } else if(hasYear) {
            detail = detail + year;
          }

          detail = detail + ")";
          trackTitle = detail;
        }

        trackInfo = trackTitle;
        if(track.hasShareableUrl()) {
          if(trackTitle.length() > 0) {
            trackTitle = trackTitle + " ";
          }

          trackInfo = trackTitle + track.uri;
        }
      } else if(track.uri != null && track.uri.length() > 0) {
        trackInfo = track.uri;
      }
    }

    if(trackInfo.length() > 0) {
      trackInfo = this.getString(R.string.listening_to, new Object[]{trackInfo});
    }
    return trackInfo;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio73394.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio73394.this.showingTrackInfo = false;
          }
        });
        return builder.create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Nothing is cleared when no task exists, such as before onPrepareDialog started one.
            if(Radio73394.this.trackInfoTask != null) {
              Radio73394.this.trackInfoTask.cancel(true);
              Radio73394.this.trackInfoTask = null;
              Radio73394.this.trackInfoItem = null;
              Radio73394.this.removeDialog(3);
            }

          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case 2:
        if(this.showingTrackInfo && this.trackInfoView != null) {
          TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
          if(titleText != null) {
            titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
          }

          View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
          // Each optional field's heading, divider line and text are shown together only when the
          // value is non-empty and hidden together otherwise; album, year, stream status and
          // description follow the same rule.
          if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
              artistText.setText(this.trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if(artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
          View albumLine = this.trackInfoView.findViewById(R.id.album_line);
          TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
          if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
              albumText.setText(this.trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if(albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
          View yearLine = this.trackInfoView.findViewById(R.id.year_line);
          TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
          if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
              yearText.setText(this.trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if(yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
          if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
              shoutcastText.setText(this.trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if(shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
          if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
              descriptionText.setText(this.trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
              if(scrollView != null) {
                // Posted so the scroll runs after the new description has been laid out; scrolling
                // earlier could be clamped to the old height.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, Radio73394.this.trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if(descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }

        return;
      case 3: {
        final AudioItem track = this.trackInfoItem;
        if(track != null) {
          if(track.type.isLiveStream()) {
            // A live stream is queried for stream status only when its url differs from the stored
            // error text; otherwise the info shows at once with an empty status.
            if(this.isNewSource(track.uri)) {
              this.trackInfoItem = track;
              MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                @Override
                public final void onResult(StreamStatus info) {
                  Radio73394.this.showTrackInfo(track, info);
                }

                @Override
                public final void onError(String html, int errorCode) {
                  Radio73394.this.lastBadHtml = html;
                  // onResult(StreamStatus.empty()) follows, which shows the track without status.
                }
              };
              MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
              this.trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{track.uri});
            } else {
              this.showTrackInfo(track, StreamStatus.empty());
            }
          } else {
            this.trackInfoItem = track;
            TrackInfoTask.Callback infoListener = new TrackInfoTask.Callback() {
              @Override
              public final void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                Radio73394.this.showTrackInfo(track, info);
              }

              @Override
              public final void trackInfoNotAvailable(AudioItem audioItem) {
                // Unreadable tags still show the track's own title and description.
                Radio73394.this.showTrackInfo(track, StreamStatus.empty());
              }
            };

            // Bundled assets are read through an AssetFileDescriptor; other tracks are looked up
            // by url.
            if(track.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(track, infoListener);
              this.trackInfoTask = assetTask;

              try {
                String path = track.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder leaves the uri as it is.
                if(folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }

                AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[]{descriptor});
              } catch (IOException e) {
                e.printStackTrace();
                this.trackInfoTask = null;
                this.trackInfoItem = null;
                if(this.handler != null) {
                  // Posted rather than done inline because this runs inside onPrepareDialog for
                  // the same dialog.
                  this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio73394.this.removeDialog(3);
                      Radio73394.this.showToast(track.title + ": " + Radio73394.this.getString(R.string.error_could_not_get_track_info));
                    }
                  });
                }
              }
            } else {
              UrlMetadataTask remoteTask = new UrlMetadataTask(track, infoListener);
              this.trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{track.uri});
            }
          }
        } else if(this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public final void run() {
              Radio73394.this.removeDialog(3);
            }
          });
        }
        return;
      }
      default:
        return;
    }

  }

  void showTrackInfo(final AudioItem trackItem, final StreamStatus trackInfo) {
    // Task and item are cleared at once so a recreation does not restart the lookup; the dialog
    // swap is posted to the handler.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio73394.this.removeDialog(3);
          // Order matters: the progress dialog goes, fields are filled and scroll reset, then
          // showingTrackInfo is set before showDialog(2) so onPrepareDialog fills the views.
          Radio73394.fillTrackInfo(Radio73394.this, trackItem, trackInfo);
          Radio73394.this.trackInfoScrollY = 0;
          Radio73394.this.showingTrackInfo = true;
          Radio73394.this.showDialog(2);
          Radio73394.this.isNewSource(trackItem.uri);
        }
      });
    }

  }

  /**
   * Stops a lookup that is still running; a finished one is left as it is.
   */
  void stopTrackInfoTimer() {
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
    }
  }

  /**
   * New track info starts at the top of the dialog's scroll view.
   */
  void updateTrackInfoViews() {
    this.trackInfoScrollY = 0;
  }

  /**
   * The lookup is over: clears the task and item so the finished request is neither saved in the
   * instance state nor cancelled by the progress dialog.
   */
  void onTrackInfoReady() {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }

  /**
   * False for a null url or one equal to the stored error text; true for any other.
   */
  private boolean isNewSource(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Fills the activity's dialog strings. A status other than StreamStatus.empty(), compared by
   * reference, adds the song title under the track title after a blank line and a stream-status
   * block; otherwise only the title shows.
   */
  static void fillTrackInfo(Radio73394 activity, AudioItem trackItem, StreamStatus trackInfo) {
    String shoutcastInfo;
    if(trackInfo != null && trackInfo != StreamStatus.empty()) {
      String separator = System.getProperty("line.separator");
      if(trackInfo.getSongTitle().length() > 0) {
        activity.trackInfoTitle = trackItem.title + separator + separator + trackInfo.getSongTitle();
      } else {
        activity.trackInfoTitle = trackItem.title;
      }

      String status = trackInfo.online != 0?activity.getString(R.string.metadata_status_online):activity.getString(R.string.metadata_status_offline);
      // The block is five lines: online or offline, current and unique listeners, peak, maximum
      // and bitrate, joined by the platform line separator.
      shoutcastInfo = status + separator + activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + separator + activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + separator + activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + separator + activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
    } else {
      activity.trackInfoTitle = trackItem.title;
      shoutcastInfo = "";
    }

    activity.trackInfoShoutcast = shoutcastInfo;
    // Artist, album and year are emptied so onPrepareDialog hides those rows, while the
    // description comes from the track itself.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = trackItem.description;
  }

  static boolean isCachedFile(Radio73394 activity, String fileName) {
    // True only with the cache service bound, a non-empty name, and the file at the service's path
    // present on disk.
    return activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getFilePath(fileName)).exists();
  }

  private void updateControls() {
    // Acts only while the service plays this playlist. With a track it shows position (or "0:00"
    // when -1) and, while playing, reschedules the one-second tick; the buttons always follow the
    // service's playing state.
    if(this.audioService != null && this.isPlayingThisPlaylist()) {
      if(this.audioService.hasTrack()) {
        if(this.titleView == null) {
          // The status is taken from the service only while the title view is not cached, as after
          // playTrack or onStop.
          this.setStatusText(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        this.setTimeText(position != -1?TimeFormatter.format(position):"0:00");
        if(this.audioService.isPlaying() && this.timeView != null) {
          // Removing first keeps a single pending tick even if this runs many times.
          this.timeView.removeCallbacks(this.progressRunnable);
          this.timeView.postDelayed(this.progressRunnable, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }

      this.setPlayingState(this.audioService.isPlaying());
    }

  }

  static void syncPlaylist(Radio73394 activity, Playlist playlist) {
    // Brings a newly loaded playlist in line with the service before it is handed over. If the
    // service holds a different playlist not matching ours, it returns without touching the
    // service. Otherwise the service's current item is located in the new list and the player
    // state copied.
    if(activity.audioService != null && playlist != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.ensureInitialized();
        if(!servicePlaylist.matches(activity.playlist)) {
          if(!servicePlaylist.isSameAs(playlist)) {
            return;
          }

          int trackIndex = servicePlaylist.getCurrentIndex();
          // If the service's stored index is -1 or no longer points at the item it plays, the item
          // is searched in the new playlist first by identity and then by uri; no item gives -1.
          if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
            AudioItem currentItem = activity.audioService.getCurrentItem();
            if(currentItem != null) {
              trackIndex = playlist.indexOf(currentItem);
              if(trackIndex == -1) {
                trackIndex = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }

          // An index not found in the new list leaves its current index unchanged.
          if(playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }

        playlist.playerState = activity.audioService.getState();
      }

      // A service with no playlist also receives the new one here.
      activity.audioService.setPlaylist(playlist);
      activity.audioService.playerType = 3;
    }

  }

  private void refreshList() {
    // Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the
    // saved row. A pending autoplay, or else needsPlaylistLoad, may then start playback.
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio73394));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if(this.playlist != null && this.audioService != null) {
        boolean isPlayingThisPlaylist;
        // A pending autoplay starts only if the service is stopped, or is paused on another
        // playlist. The request is consumed either way, so it never fires twice.
        if(this.autoPlayTrack >= 0) {
          isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
          this.needsPlaylistLoad = false;
        } else if(this.needsPlaylistLoad) {
          isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          // The first track starts only if the service is preparing, or paused on another
          // playlist.
          if(this.audioService.getState() == AudioService.PlaybackState.Preparing || this.audioService.isPaused() && !isPlayingThisPlaylist) {
            this.playTrack(0);
          }

          this.needsPlaylistLoad = false;
        }

      }
    }
  }

  private void setTimeText(String text) {
    if(this.timeView == null) {
      this.timeView = this.findViewById(R.id.time_current);
    }

    if(this.timeView != null) {
      this.timeView.setText(text);
    }

  }

  /**
   * The playlist is handed to the manager through its static setter before the SAVE intent starts,
   * since the intent carries only the file name.
   */
  private void savePlaylistToDisk() {
    Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.action.SAVE", null, this, Radio73394_PlaylistManager.class);
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73394_playlist.json");
    Radio73394_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(i);
  }

  /**
   * The manager reports back with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it has no usable
   * file, which makes the receiver expand instead.
   */
  private void startLoadPlaylist(long maxAgeMillisecs) {
    Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.action.LOAD", null, this, Radio73394_PlaylistManager.class);
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73394_playlist.json");
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    this.startService(i);
  }

  private void expandPlaylist() {
    // An empty playlist with the screen's name, id, shuffle mode and repeat off is the template
    // the manager fills from the four resource arrays. It saves the result afterwards, and the
    // spinner runs until PLAYLIST_EXPANDED or an expansion error.
    Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio73394_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio73394/radio_playlist_395821_432666_73394";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();
    Radio73394_PlaylistManager.setCurrentPlaylist(expander.build());
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73394_track_files);
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73394_track_titles);
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73394_track_descriptions);
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73394_track_types);
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73394_playlist.json");
    i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(i);
    this.updateRefreshProgress();
  }

  // Stops blinking the elapsed time and leaves it visible.
  static void stopTimeBlink(Radio73394 radio73394) {
    // Only stops when a time view exists, so it can be made visible again.
    if(radio73394.blinkTimer != null && radio73394.timeView != null) {
      radio73394.blinkTimer.stop();
      radio73394.timeView.setVisibility(View.VISIBLE);
    }
  }

  static void startTimeBlink(Radio73394 radio73394) {
    if(radio73394.blinkTimer != null) {
      radio73394.blinkTimer.start();
    }

  }

  /**
   * Looks up the seek bar if needed, puts it at 0 and the time at "0:00".
   */
  static void resetSeekBar(Radio73394 radio73394) {
    if(radio73394.seekBar == null) {
      radio73394.seekBar = radio73394.findViewById(R.id.seekbar);
    }

    if(radio73394.seekBar != null) {
      radio73394.seekBar.setProgress(0);
    }

    radio73394.setTimeText("0:00");
  }

  /**
   * Each tick toggles the elapsed time between visible and invisible, giving the paused blink.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if(Radio73394.this.timeView != null) {
        Radio73394.this.timeView.setVisibility(Radio73394.this.titleBlinkOn?View.VISIBLE:View.INVISIBLE);
        Radio73394.this.titleBlinkOn = !Radio73394.this.titleBlinkOn;
      }

    }
  });
  /**
   * Updates seek bar and time from the service position, "0:00" when it is -1, and while playing
   * reposts itself one second later on the seek bar if present, else on the time view.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if(Radio73394.this.audioService != null) {
        if(Radio73394.this.seekBar != null) {
          int position = Radio73394.this.audioService.getPosition();
          if(position != -1) {
            Radio73394.this.seekBar.setProgress(position);
            Radio73394.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio73394.this.seekBar.setProgress(position);
            Radio73394.this.setTimeText("0:00");
          }

          if(Radio73394.this.audioService.isPlaying()) {
            Radio73394.this.seekBar.postDelayed(Radio73394.this.progressRunnable, 1000L);
          }
        } else {
          int position = Radio73394.this.audioService.getPosition();
          if(position != -1) {
            Radio73394.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio73394.this.setTimeText("0:00");
          }

          if(Radio73394.this.audioService.isPlaying()) {
            Radio73394.this.timeView.postDelayed(Radio73394.this.progressRunnable, 1000L);
          }
        }
      }

    }
  };

  /**
   * -1 takes the text color from the toolbar theme, leaving themeColor unchanged if none is set;
   * any other value is used directly. The accent color is derived from it, and play, pause, stop,
   * title and time are tinted with themeColor.
   */
  private void applyThemeColor(int color) {
    int toolbarThemeId;
    if(color == -1) {
      toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        this.themeColor = color;
      }
    } else {
      this.themeColor = color;
    }

    this.accentColor = this.themeColor;
    toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(toolbarThemeId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.themeColor);
    }

    ImageView iv = this.findViewById(R.id.play);
    if(iv != null) {
      iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = this.findViewById(R.id.pause);
    if(iv != null) {
      iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = this.findViewById(R.id.track_title);
    if(tv != null) {
      tv.setTextColor(this.themeColor);
    }

    tv = this.findViewById(R.id.time_current);
    if(tv != null) {
      tv.setTextColor(this.themeColor);
    }

    iv = this.findViewById(R.id.stop);
    if(iv != null) {
      iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Applies manager results: a loaded playlist replaces the current one, keeping repeat and
   * shuffle modes, and is saved again; a missing file triggers an expansion; an expanded one
   * replaces it and stops the spinner; an expansion error stops the spinner too.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist playlist;
      if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean locked = false;
        // The service gets the new playlist afterwards only if it had none, or held this screen's
        // previous one.
        if(Radio73394.this.audioService != null && (Radio73394.this.audioService.getPlaylist() == null || Radio73394.this.audioService.getPlaylist().isSameAs(Radio73394.this.playlist))) {
          locked = true;
        }

        // Modes are read from the old playlist before it is replaced, so a loaded or expanded list
        // keeps the user's choices.
        Playlist.RepeatMode repeatMode = Radio73394.this.playlist != null && Radio73394.this.playlist.repeatMode != null ? Radio73394.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio73394.this.currentShuffleMode();
        playlist = Radio73394_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          Radio73394.syncPlaylist(Radio73394.this, playlist);
          Radio73394.this.playlist = playlist;
          Radio73394.this.playlist.repeatMode = repeatMode;
          Radio73394.this.playlist.shuffleMode = shuffleMode;
          Radio73394.this.refreshList();
          Radio73394.this.savePlaylistToDisk();
          if(locked) {
            Radio73394.this.audioService.setPlaylist(Radio73394.this.playlist);
            Radio73394.this.audioService.playerType = 3;
          }

          Radio73394.this.updateControls();
          if(Radio73394.this.audioService != null && Radio73394.this.isPlayingThisPlaylist() && Radio73394.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Radio73394.startTimeBlink(Radio73394.this);
          }
        }
      } else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio73394.this.expandPlaylist();
      } else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean locked = false;
        if(Radio73394.this.audioService != null && (Radio73394.this.audioService.getPlaylist() == null || Radio73394.this.audioService.getPlaylist().isSameAs(Radio73394.this.playlist))) {
          locked = true;
        }

        Playlist.RepeatMode repeatMode = Radio73394.this.playlist != null && Radio73394.this.playlist.repeatMode != null ? Radio73394.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio73394.this.currentShuffleMode();
        playlist = Radio73394_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          Radio73394.syncPlaylist(Radio73394.this, playlist);
          Radio73394.this.playlist = playlist;
          Radio73394.this.playlist.repeatMode = repeatMode;
          Radio73394.this.playlist.shuffleMode = shuffleMode;
          Radio73394.this.refreshList();
          if(locked) {
            Radio73394.this.audioService.setPlaylist(Radio73394.this.playlist);
            Radio73394.this.audioService.playerType = 3;
          }
        }

        Radio73394.this.stopRefreshProgress();
      } else if(!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73394.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
          if(status != null) {
            // valueOf throws IllegalArgumentException for a status name that is not a constant.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch(playlistStatus) {
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
              case ERROR_EXPANDING:
                Radio73394.this.stopRefreshProgress();
                return;
              default:
                return;
            }
          }
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this screen's playlist.
      if(Radio73394.this.isPlayingThisPlaylist()) {
        String statusString;
        if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
          statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
          intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
          // Preparing resets position and shows the now-playing text; Stopped resets the seek bar
          // and clears the status unless it shows "no track"; Playing refreshes the controls;
          // Paused starts the blink. Each state change also redraws the list.
          switch(AudioService.PlaybackState.valueOf(statusString)) {
            case Preparing:
              if(Radio73394.this.audioService != null) {
                Radio73394.this.setStatusText(Radio73394.this.audioService.getNowPlayingText());
              }

              Radio73394.this.setPlayingState(true);
              Radio73394.stopTimeBlink(Radio73394.this);
              if(Radio73394.this.seekBar != null) {
                Radio73394.this.seekBar.setProgress(0);
              }

              Radio73394.this.setTimeText("0:00");
              break;
            case Stopped:
              Radio73394.resetSeekBar(Radio73394.this);
              Radio73394.this.setPlayingState(false);
              Radio73394.stopTimeBlink(Radio73394.this);
              if(Radio73394.this.statusText != null && !Radio73394.this.statusText.equals(Radio73394.this.getString(R.string.no_track))) {
                Radio73394.this.setStatusText("");
              }
              break;
            case Playing:
              Radio73394.this.updateControls();
              Radio73394.this.setPlayingState(true);
              Radio73394.stopTimeBlink(Radio73394.this);
              break;
            case Paused:
              Radio73394.this.setPlayingState(false);
              Radio73394.startTimeBlink(Radio73394.this);
              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter = Radio73394.this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
          if(Radio73394.this.seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
            Radio73394.this.seekBar.setProgress(position);
            Radio73394.this.setTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
            Radio73394.this.setTimeText(TimeFormatter.format(position));
          }
        } else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
          // Empty text becomes "no track". While stopped, new text blanks the status unless it
          // already shows "no track".
          if(statusString == null || statusString.length() == 0) {
            statusString = Radio73394.this.getString(R.string.no_track);
          } else if(Radio73394.this.audioService != null && Radio73394.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio73394.this.statusText != null && !Radio73394.this.statusText.equals(Radio73394.this.getString(R.string.no_track))) {
            statusString = "";
          }

          Radio73394.this.setStatusText(statusString);
        } else if(!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
          if(message != null) {
            Radio73394.this.setStatusText(message);
          }
        }
      }

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        ;
      } else if("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
        ;
      }

    }
  }

  /**
   * Reconciles cache records with files on disk for every playlist track, and marks the service's
   * current track as playing, streaming or paused. The radio field must be set before execute,
   * since doInBackground uses it without a check. Returns whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio73394 radio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = this.radio.playlist;
      boolean changed = false;
      if(playlist != null && this.radio.cacheService != null) {
        // Queued downloads start only on a mobile connection, as NetworkState reports it.
        boolean downloadAllowed = NetworkState.isMobileConnected();
        if(this.radio.audioService != null) {
          boolean isCurrentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
          // When the service plays another playlist, an empty item stands in, and no track counts
          // as current.
          AudioItem currentItem = isCurrentPlaylist?this.radio.audioService.getCurrentItem():AudioItem.empty();
          int count = this.radio.playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem track = this.radio.playlist.getItem(i);
            if(track != null) {
              String url = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if(this.radio.cacheService.isTracked(url)) {
                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                // A record not marked available but in DOWNLOADED state is marked available if its
                // file exists, or reset to NONE if not.
                if(cacheItem.available) {
                  // A record marked available whose file is gone is demoted to unavailable.
                  if(!Radio73394.isCachedFile(this.radio, cacheItem.fileName)) {
                    this.radio.cacheService.setAvailable(url, false);
                    changed = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(Radio73394.isCachedFile(this.radio, cacheItem.fileName)) {
                    this.radio.cacheService.setAvailable(url, true);
                  } else {
                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if(track.isDownloadable() && !track.type.isLiveStream()) {
                    this.radio.cacheService.download(track.uri);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                  this.radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              if(isCurrentPlaylist && isCurrentTrack) {
                CacheItem.CacheState playState;
                if(this.radio.audioService.isPlaying()) {
                  if(this.radio.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A stopped service leaves the current track's record as it is.
                  if(!this.radio.audioService.isPaused()) {
                    continue;
                  }

                  playState = CacheItem.CacheState.PAUSED;
                }

                this.radio.cacheService.setStatus(url, playState);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only file availability is reconciled; play states are not
          // touched.
          int count = this.radio.playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem track = this.radio.playlist.getItem(i);
            if(track != null) {
              String url = track.uri;
              if(this.radio.cacheService.isTracked(url)) {
                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                if(cacheItem.available) {
                  if(Radio73394.isCachedFile(this.radio, cacheItem.fileName)) {
                    continue;
                  }

                  this.radio.cacheService.setAvailable(url, false);
                } else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if(Radio73394.isCachedFile(this.radio, cacheItem.fileName)) {
                    this.radio.cacheService.setAvailable(url, true);
                  } else {
                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if(!this.isCancelled() && changed && this.radio.recyclerView != null) {
        RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

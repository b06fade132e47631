/*
 * Shows a radio playlist in a RecyclerView and handles clicks on play, pause, stop, previous,
 * next, shuffle and repeat views, driving playback through a bound AudioService. The list is
 * either built at once from resource arrays or requested from Radio73391_PlaylistManager through
 * service intents. The manager's answer comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the list with syncPlaylist and refreshPlaylistView.
 * Playback state reaches the screen through AudioServiceReceiver, the progressUpdater loop and
 * refreshPlaybackUi, all of which act only while the shown list is the one the service holds. The
 * playlist field, the audioService reference and the trackInfo fields are shared by the menu
 * handlers, the dialog callbacks, the background tasks and the saved instance state. onCreate must
 * set broadcastManager before onStart registers the receivers, and onStop undoes onStart's binding
 * and registrations.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Radio73391 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the base Activity's managed dialogs. DIALOG_TRACK_LOAD_INFO_PROGRESS is the
     * progress spinner whose onPrepareDialog starts the metadata lookup, and DIALOG_TRACK_INFO is
     * the result dialog that is filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOAD_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values are used both as pendingPermissionType and as the request code passed to
     * requestPermissions, so onRequestPermissionsResult can map a code straight back to a
     * RingtoneManager type. Any other code is forwarded to the superclass, so these must not
     * collide with codes the base activity uses.
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_FOR_ALARM_SOUND = 3;

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string array resource, so the list can change
        // without touching this class.
        return getResources().getStringArray(com.mivorio.dev432666.app395821.Salsa.radio.R.array.activity_000_classes);
    }

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText" and restored in onCreate, and compared with the no_track string before the
     * title is cleared.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly
     * every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reference set by cacheServiceConnection. isFileCached, the download menu items
     * and CacheSyncTask depend on it, and the download items fall back to service intents when it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track info layout inflated by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog shows, restored
     * in onCreate, and reset to 0 when new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog. An empty or null value hides that section's
     * heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a lookup is pending; it is saved as
     * "GettingTrackInfo" so a recreated activity restarts the lookup from onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. Cancelling the progress dialog and onDestroy both cancel it, and every
     * finish path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata could not be fetched. It is volatile because the
     * failure callback writes it and the UI thread reads it. isNewHtml uses it to skip a repeat
     * query for that stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot request to start track 0 when both the list and the service are ready. onCreate
     * sets it to false, so it stays false unless something else sets it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * Shared with savePlaybackState, which reads the top visible row, and refreshPlaylistView,
     * which scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, or null while the menu is not yet built or when the refresh item was
     * removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the views only when it is
     * set, and onSaveInstanceState stores it so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be a different object from the service's list;
     * isPlaylistActive decides whether the two count as the same.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with the default station id; StationNames uses it for share
     * text when a track gives no description.
     */
    int stationIndex = -1;
    /**
     * Ringtone request carried across the permission dialogs and the settings screen; -1 in both
     * fields means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColor, which onCreate calls with -1 to take the
     * colour from the toolbar theme.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * serviceBound is set once the connection arrives; serviceBinding is set when bindService is
     * called. onStart checks both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread.
     * Task callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start; -1 means none. It is
     * consumed by onServiceConnected or refreshPlaylistView, whichever runs with both list and
     * service available.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its reference gives the service object. The null
            // checks below cover a reference that yields null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Updates the title, time and buttons before the playlist handling below, so the
            // controls match the service's state as soon as it connects.
            refreshPlaybackUi();
            // A service that is paused on this list shows a blinking elapsed time, as the Paused
            // broadcast would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs the shown one, the
                // activity adopts the service's object, so index changes made by either side are
                // seen by both. A non-empty list that is not the same is left alone. An empty or
                // missing list is replaced by the shown one.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Every hand-off to the service in this class sets playerType to 3 and
                        // turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs once after binding. An explicit track index wins over the
                // first-track flag, and both are cleared so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache service is told which file to use and then asked to merge and delete the
            // activity's own cache file, in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73391_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropping the loader with the connection avoids keeping one tied to a service that is
            // gone.
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing, moving the seek bar and time text. It
     * reposts itself only while isPlaying is true, so the loop ends by itself on pause or stop.
     * refreshPlaybackUi and onStop remove any pending post.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position = 0;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1 and the text
                    // resets to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when it exists and on the time
                        // text otherwise; onStop removes callbacks only from timeText.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isNewHtml(String html) {
        // True for any non-null URI other than the last failing stream. For example, with
        // lastBadHtml "u1", the URI "u1" gives false and "u2" gives true; a null URI always gives
        // false.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean hasPhoneService() {
        // True unless the device reports that it has no telephony radio.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestStoragePermission(int type, int position) {
        // The request is stored before anything else because the rationale dialog, the permission
        // result callback and onActivityResult all read it back from these fields rather than from
        // parameters.
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        // Without storage permission, a rationale dialog is shown when the system asks for one,
        // and otherwise the permission is requested directly with the type as the request code.
        // Either way the ringtone is set later, in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showPermissionDialog(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt for permission
                                        ActivityCompat.requestPermissions(Radio73391.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the type maps straight to a RingtoneManager type and
            // the service starts at once. An unknown type does nothing, and the pending request is
            // cleared in every case.
            int ringtoneType = -1;
            switch (type) {
                case PERMISSION_FOR_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(position, ringtoneType);
                    break;
                case PERMISSION_FOR_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(position, ringtoneType);
                    break;
                case PERMISSION_FOR_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(position, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file, accepting a copy no
        // older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter falls back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.action.LOAD",
                null, this, Radio73391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73391_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found yet, so a title set early in
        // onCreate is still saved and reapplied later.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop leaves this reference in place so it can
        // remove the progressUpdater callbacks from it.
        if (timeText == null) {
            timeText = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int titleRes = 0;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers must pass the type they mapped from a
        // PERMISSION_FOR constant.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = com.mivorio.dev432666.app395821.Salsa.radio.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = com.mivorio.dev432666.app395821.Salsa.radio.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleRes = com.mivorio.dev432666.app395821.Salsa.radio.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleRes);
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // May be called from a task's thread, so only plain fields are cleared here and all dialog
        // work is posted to the main thread. Clearing them first means the finished lookup is
        // neither saved nor cancelled by the progress dialog.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // request creates a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info views
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same layout that onCreate uses for its first load.
        LinearLayout adLayout = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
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
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void updateTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    private void fillTrackInfo(AudioItem audioItem, StreamStatus info) {
        // The empty StreamStatus is recognised by reference. getSongTitle must not return null for
        // any other info object.
        if (info != null && info != StreamStatus.empty()) {
            // The song title goes two line separators below the item title. For example, item
            // "Station" with song "Tune" gives "Station", a blank line, then "Tune"; an empty song
            // title leaves just "Station".
            String crlf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + crlf + crlf + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Builds the stream status section as five lines: online or offline, current and
            // unique listeners, peak, maximum and bitrate, joined by the platform line separator.
            trackInfoShoutcast = getString(info.online != 0 ?
                            com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_status_online :
                            com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_status_offline) + crlf +
                    getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                    getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                    getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_max_listeners, info.maxListeners) + crlf +
                    getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_bitrate, info.bitrate);
        } else {
            // A null or empty status shows only the item title and hides the status section.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so their sections are hidden in the info
        // dialog; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onButtonClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by which. Back or an outside touch
        // goes to the cancel listener instead, so callers clear their pending state in both
        // places.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onButtonClickListener);
        builder.setNegativeButton(android.R.string.cancel, onButtonClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces the play button only while the service is playing this
        // activity's list; playback of another list shows play. Exactly one of the two is visible
        // after each call.
        boolean showPauseButton = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isFileCached(String uri) {
        // True only when the cache service is bound, the argument is non-empty and the path the
        // service returns for it exists. CacheSyncTask passes a cache entry's file name here, not
        // the track URI.
        boolean result = false;
        if (audioCacheService != null) {
            if (uri != null && uri.length() > 0) {
                File file = new File(audioCacheService.getFilePath(uri));
                if (file.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Stores the request and then explains why the system write-settings screen is needed. OK
        // opens that screen for this package; onActivityResult then rechecks the permission and
        // continues with requestStoragePermission.
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        showPermissionDialog(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the track the service
     * is on. If the service's list equals the old one, no index is copied. If the service
     * plays a different list that is not the same as the new one, the method returns and the
     * service keeps its own list. Otherwise the service's current index is reused while it still
     * points at the service's current item; if not, the new list is searched first by item and
     * then by source URL. Only a valid index is applied. The player state is copied whenever the
     * service has a list, and the service always ends up holding the new list unless the early
     * return was taken.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over; callers then assign the playlist
        // field themselves.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // Both call sites run this before the playlist field is replaced, so this
                // compares the service's list with the one shown until now.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = svcPlaylist.getCurrentIndex();
                    // Reuses the service's index only while it still points at the item the
                    // service is playing. For example, if the service reports index 4 but its
                    // current item has changed, the new list is searched instead, and an item
                    // found at 2 makes 2 the new current index.
                    if (position == -1 || !AudioItem.areSame(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                // Try searching by source URL
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A search that finds nothing leaves -1, which is not valid, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copying the state lets the new list carry the service's playback state;
                // savePlaybackState later saves it by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlaylistActive() {
        // False while the service is unbound or no list is shown; otherwise the shown list decides
        // whether it is the same as the service's.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void resetBlink() {
        // The text is made visible after stopping so a blink cannot leave it hidden.
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily because onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single toast is created on first use and its
        // text is replaced on later calls.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Does nothing until the service is bound and holds this list. It then shows title,
        // elapsed time and play or pause from the service.
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    // The title is read from the service only when the cached view is null, which
                    // is the case after playTrack and onStop clear it; otherwise broadcasts keep
                    // the title current.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeText != null) {
                            // Removing before posting keeps a single update loop running even when
                            // this method is called repeatedly while playing.
                            timeText.removeCallbacks(progressUpdater);
                            timeText.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // -1 means no colour was supplied, so the text colour comes from the toolbar theme; if
        // that attribute is not set, the previous textColor stays.
        if (toolbarTextColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, com.mivorio.dev432666.app395821.Salsa.radio.R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            textColor = toolbarTextColor;
        }
        // The secondary colour defaults to the text colour and is replaced by the theme's accent
        // only when a toolbar theme exists.
        secondaryTextColor = textColor;
        int attr = ThemeUtils.getThemeResId(this, com.mivorio.dev432666.app395821.Salsa.radio.R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
        }
        // Tints the control icons and colours the title and time with the same text colour, so
        // they match the toolbar background set in onToolbarSwatchReady.
        ImageView playImage = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopImage = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, written by setPlaybackOrder and setRepeatMode, in a
        // fixed preferences file rather than in this activity's own preferences.
        String prefsFilename = "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity";
        return getSharedPreferences(prefsFilename, MODE_PRIVATE);
    }

    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        // The shown list and the service's list may be different objects, so both are updated to
        // keep the shuffle setting consistent wherever playback continues.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously; the saved mode is read back by getPlaybackOrder
                // when no list or service exists yet.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves the shuffle mode in priority order: the shown list, then the service, then the
     * saved preference, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name
     * matches no mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            sm = Playlist.ShuffleMode.SEQUENTIAL;
            SharedPreferences preferences = getAudioPreferences();
            if (preferences != null) {
                String savedMode = preferences.getString("PLAYLIST_MODE", null);
                if (savedMode != null) {
                    sm = Playlist.ShuffleMode.valueOf(savedMode);
                }
            }
        }
        return sm;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the shown list through its field; the
        // preference is written even when neither exists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a list, a valid index and an item. Live streams
        // are refused, and a ringtone is refused on a device without phone service. Each refusal
        // shows a toast naming the ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its result comes back as the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        // The shown list's index is set before anything else, even when no service is bound, so
        // the selection survives a failed start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which must hold the same list as the playlist field; an
        // index with no adapter item sends nothing to the service.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play intent carries the track index and is sent with startService, so
                // playback outlives this activity's binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio73391.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi read the new title from
                // the service.
                trackTitleText = null;
                // An unbound activity binds with the same intent, and onServiceConnected then
                // refreshes the UI; a bound one refreshes at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        // The refresh item's action view shows progress. When the menu does not exist yet, the
        // request is remembered and onCreateOptionsMenu carries it out.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once the refresh item exists.
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a menu rebuilt later from restarting the animation.
        startProgressWhenActionReady = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio73391_PlaylistManager.class);
        // The expander gets the list's name, source, modes and id but no tracks, and the built
        // list is handed to the manager through a static setter before the service starts, because
        // the intent carries only resource ids.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio73391/radio_playlist_395821_432666_73391";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaybackOrder();
        // Repeat starts OFF here; PlaylistManagerReceiver later copies the current list's repeat
        // mode onto the expanded list.
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio73391_PlaylistManager.setPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73391_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.action.SAVE",
                null, this, Radio73391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73391_playlist.json");
        // The list must be handed over through the static setter before the service starts, since
        // the SAVE intent carries only the file name.
        Radio73391_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its list, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_list_row_radio73391));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to remembered list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the scroll position saved under "listIndex" by savePlaybackState, defaulting to
        // the top.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another list, so it
            // never interrupts playback the user already has. The flags are cleared whether or not
            // playback started.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            } else if (autoPlayFirstTrack) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    @Override
    public void onItemClick(int trackPosition) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (trackPosition < 0) {
            return;
        }
        playTrack(trackPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only for a real item; a null item leaves the generic
                    // menu title.
                    menu.add(GroupId.TRACK_INFO, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(GroupId.SET_RINGTONE, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(GroupId.SET_NOTIFICATION_SOUND, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(GroupId.SET_ALARM_SOUND, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    menu.add(GroupId.SHARE_TRACK, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        Intent intent = null;
        // The item id carries the playlist position set by onCreateItemContextMenu; -1 goes
        // straight to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog, which runs as part of showDialog.
                case (GroupId.TRACK_INFO):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
                        }
                    }
                    break;
                case (GroupId.SET_RINGTONE):
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first, then storage permission.
                        // Each permission screen resumes the chain with the stored type and
                        // position when it returns.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case (GroupId.SET_NOTIFICATION_SOUND):
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_FOR_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case (GroupId.SET_ALARM_SOUND):
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_FOR_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_FOR_ALARM_SOUND, position);
                        }
                    }
                    break;
                case (GroupId.SHARE_TRACK):
                    if (shareTrackEnabled) {
                        String trackTitle = "";
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeTrack returns an empty string for an item with neither
                                // title nor URI; the station name is then used instead.
                                trackTitle = describeTrack(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track and starts it when the download ends.
                // The play request is packed into a PendingIntent so the cache service can fire it
                // later.
                case (GroupId.DOWNLOAD_THEN_PLAY_THIS_TRACK):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator so the
                            // system does not treat the play and load intents as the same
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                // The playlist id and manager prefix go with the play intent, as
                                // does a PendingIntent for loading the saved playlist file.
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio73391_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Radio73391_PlaylistManager.createLoadIntent(this, "Radio73391_playlist.json");
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI and auto-play data is sent to start it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // A missing PendingIntent still returns true after the error toast, so
                            // the selection is treated as handled.
                            return true;
                        }
                    }
                    break;
                case (GroupId.DOWNLOAD_THIS_TRACK):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable items that are not live streams can be downloaded;
                            // anything else falls to the break and the method still returns true.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                } else {
                                    intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case (GroupId.CANCEL_DOWNLOAD_OF_THIS_TRACK):
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for downloads.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case (GroupId.BEGIN_PLAYING_THIS_TRACK):
                case (GroupId.PLAY_THIS_TRACK):
                    // Both play groups start the track at the menu position.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case (GroupId.PAUSE_THIS_TRACK):
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        // Pause acts only when the service holds this list and the position is its
                        // current track; pausing any other row does nothing.
                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case (GroupId.STOP_THIS_TRACK):
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case (GroupId.RESET_THIS_TRACK):
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean needRefresh = false;
                        // For the current track playback stops first. Either way the saved
                        // progress of the track is set to 0 when the cache service is bound, and
                        // the list is redrawn.
                        if (sameList && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case (GroupId.REMOVE_DOWNLOAD_OF_THIS_TRACK):
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent starts the cache service for it.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // A matched group that did nothing still reaches this line and reports the item as
            // handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused until removeDialog drops them; the info view
        // inflated here is the one onPrepareDialog later fills.
        switch (id) {
            case (DIALOG_TRACK_INFO):
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev432666.app395821.Salsa.radio.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both closing paths clear showingTrackInfo so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case (DIALOG_TRACK_LOAD_INFO_PROGRESS):
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialogInterface) {
                        // Cancelling the spinner interrupts the lookup task and clears the
                        // request, so a late result finds no task or item. removeDialog makes the
                        // next request build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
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
        // Runs on every showDialog, including the automatic re-show after recreation, so both
        // dialogs rebuild their content from fields here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case (DIALOG_TRACK_INFO):
                // The views are filled only while the dialog is meant to be open and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(
                            com.mivorio.dev432666.app395821.Salsa.radio.R.id.title_text);
                    if (titleTextView != null) {
                        String title = null;
                        // An empty or null title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.artist_text);
                    // Each section has a heading, a divider line and a text view, shown together
                    // when the value is non-empty and all hidden otherwise. The album, year,
                    // status and description blocks below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached; it is applied only when the description
                            // section, the long one, is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case (DIALOG_TRACK_LOAD_INFO_PROGRESS):
                // Reading the field once lets the lookup use the same item even if a callback
                // clears the field meanwhile.
                final AudioItem requestedItem = trackInfoItem;
                if (requestedItem != null) {
                    // Live streams are queried for stream status unless this URI failed last time.
                    // A known failing stream gets the empty status at once, which shows only the
                    // title.
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewHtml(requestedItem.uri)) {
                            trackInfoItem = requestedItem;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void showTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
                                    Radio73391.this.showTrackInfo(audioItem, trackInfo);
                                }

                                @Override
                                public void trackInfoNotAvailable(final AudioItem audioItem) {
                                    // Remember the failing stream so it is not queried again.
                                    lastBadHtml = audioItem.uri;
                                    // The failing URI is recorded before the request is cleared,
                                    // so a new request for the same stream skips the network
                                    // query.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // Dialogs must be handled on the UI thread
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
                                                Toast.makeText(Radio73391.this,
                                                        com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            // The task is stored before it runs so cancelling the progress dialog
                            // can stop it.
                            StreamMetadataTask smt = new StreamMetadataTask(requestedItem, callback);
                            trackInfoTask = smt;
                            smt.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, StreamStatus.empty());
                        }
                    } else {
                        // This is a file metadata request.
                        trackInfoItem = requestedItem;
                        // Files and URLs share this callback. A failure clears the request and
                        // posts the dialog removal and an error toast to the main thread.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                Radio73391.this.showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void trackInfoNotAvailable(final AudioItem audioItem) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Dialogs must be handled on the UI thread
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
                                            Toast.makeText(Radio73391.this,
                                                    com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
                        // opens the uri as is, as does a playlist that has not loaded yet.
                        if (requestedItem.isAsset()) {
                            // The task is stored first so the error path below can clear it if the
                            // asset cannot be opened.
                            AssetInfoTask ait = new AssetInfoTask(requestedItem, callback);
                            trackInfoTask = ait;
                            try {
                                String uri = requestedItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A null or empty folder leaves the URI unchanged.
                                if (folder != null && !("".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the error toast.
                                final AssetFileDescriptor afd = getAssets().openFd(uri);
                                ait.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
                                            Toast.makeText(Radio73391.this,
                                                    com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read through the URL metadata task, which
                            // receives the item URI as its only parameter.
                            UrlMetadataTask umt = new UrlMetadataTask(requestedItem, callback);
                            trackInfoTask = umt;
                            umt.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Make sure the progress dialog is removed.
                    if (handler != null) {
                        // With no pending item, for example after recreation without a saved
                        // request, the spinner is removed and an error toast shown. The removal is
                        // posted so it runs after the current showDialog call finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_LOAD_INFO_PROGRESS);
                                Toast.makeText(Radio73391.this,
                                        com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The play, pause and stop buttons get this listener in onCreate; the other ids are
        // handled when their views are set to call it.
        if (v == null) {
            return;
        }
        int vId = v.getId();
        if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.play) {
            if (audioService != null) {
                // Play always hands this list to the service first, so the play button switches
                // the service to this list even when it was playing another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no list the index defaults to 0; with a list it is the list's current
                // index, which may be -1.
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.prev) {
            // With this list active the service moves to the previous track. Otherwise only the
            // shown list's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.indicator_shuffle) {
            // Toggles between the two modes: sequential becomes shuffle and any other mode becomes
            // sequential, with a toast naming the new state.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_shuffle_is_off));
            }
        } else if (vId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF. With no
            // list the mode counts as OFF, so the next one is ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cases that set this flag return true directly. The shuffle items leave it false, so
        // they also reach the superclass, whose answer becomes the result.
        boolean hasBeenProcessed = false;

        switch (item.getItemId()) {
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                hasBeenProcessed = true;
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.refresh:

                hasBeenProcessed = true;
                // The scroll position and playback state are saved before the list is rebuilt, so
                // refreshPlaylistView can scroll back to the same row.
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.shuffle_mode_off:

                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.shuffle_mode_on:

                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.repeat_mode_off:

                // Repeat items need a list; without one they fall through to the superclass.
                if (playlist != null) {
                    hasBeenProcessed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.repeat_mode_all:

                if (playlist != null) {
                    hasBeenProcessed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.repeat_mode_single:

                if (playlist != null) {
                    hasBeenProcessed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop:

                hasBeenProcessed = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.mivorio.dev432666.app395821.Salsa.radio.R.id.share:

                hasBeenProcessed = true;
                String text = "";
                // Share text comes from the service's now-playing text plus a shareable URL when a
                // track is loaded, otherwise from the selected track in the shown list, and
                // otherwise from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Empty text, or text equal to the no_track placeholder, is left out, so a URL
                    // alone can be shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track))) {
                        text = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            // A space separates the title part from the URL only when both are
                            // present.
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Describe the track selected in the playlist.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                break;
        }

        if (!hasBeenProcessed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Builds share text. For example, title "Song" with artist "A" and year "1999" gives "Song (A,
     * 1999)", followed by the URI when shouldShareUri is true. With no title the URI alone is
     * used. A non-empty result is wrapped in listening_to; otherwise an empty string is returned.
     */
    private String describeTrack(AudioItem audioItem) {
        // Starts empty, so an item with no title and no URI gives an empty result that callers
        // replace with the station name.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The brackets hold whatever of artist, album and year is present, in that order,
                // separated by ", ". For example, artist only gives "Song (A)", album and year
                // give "Song (B, 1999)", and none of them gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // The URI is appended only when the item reports a shareable URL.
                if (audioItem.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the URI is used whether or not it is shareable.
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        if (text.length() == 0) {
            return text;
        }
        return getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, text);
    }

    private void savePlaybackState() {
        // Saved only when the layout manager exists, into this activity's own preferences;
        // "listIndex" is read back by refreshPlaylistView.
        if (layoutManager != null) {
            // Remember the topmost fully visible playlist item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is saved by its enum name, so it must be non-null when
                        // a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current even if the activity is later
        // killed without onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs, so onCreate can tell a pending
        // request from none and the progress dialog restarts it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, and only while the dialog shows; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.scrollview);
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
        // The menu flags are saved so a recreated activity keeps the refresh item and any running
        // refresh animation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so the permission is rechecked
        // directly. On success the stored request continues to the storage permission; otherwise
        // it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Check whether the user has granted the WRITE_SETTINGS permission.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Write-settings permission exists only from Android 6.0 (API 23); earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FOR_RINGTONE:
                // The request code equals the pending type, so each case maps to its
                // RingtoneManager type and uses the stored position. A denial or empty result does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset the pending response values
        pendingPermissionType = -1;
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionPosition = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // -1 means no swatch colour, so the controls' background stays as it was; the text colour
        // is applied either way, with -1 meaning the theme's colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout mc = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextRgb);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev432666.app395821.Salsa.radio.R.menu.radio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.mivorio.dev432666.app395821.Salsa.radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.share);
        }
        // The refresh item stays only for expandable playlists. Finding it here lets a refresh
        // requested before the menu existed start now; otherwise the reference is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.refresh);
        }
        // Calls the base activity's three-argument overload with the inflater and false, instead
        // of the framework's one-argument method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reloaded on each start, so preference changes take effect when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bindService while a connection is still pending;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local manager from onCreate and only when not already
        // registered; onStop unregisters and nulls each one, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service connects, and updates the UI from the service on a
        // restart when it is already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the ad state is reset. A list the manager reports as
        // EXPANDED is expanded again; a SAVED one is reloaded if no older than one day (86400000
        // ms = 24 × 60 × 60 × 1000).
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio73391_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so its callback does not touch a destroyed activity, and drops
        // the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list not yet saved by the manager is saved before the activity stops.
        if (playlistIsExpandable && !Radio73391_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when a binding is only pending; both flags reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached while visible are released so the next refresh looks them up again. The
        // update loop and refresh animation are stopped so nothing runs while the activity is
        // hidden.
        resetBlink();
        trackTitleText = null;
        seekBar = null;
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.Radio73391_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepare to use the broadcast receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // broadcastManager must be set before onStart registers receivers with it.
        setToolbarTitle(com.mivorio.dev432666.app395821.Salsa.radio.R.string.Radio73391_activity_title);
        ViewStub stub = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.music_controls);
        // The controls stub is inflated with the radio layout; NO_ID keeps the inflated view's own
        // id, so its buttons are found by id below.
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev432666.app395821.Salsa.radio.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Picks the default station only if no station was chosen yet.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info is being restored when the dialog was open or a lookup was pending; that
            // choice later sets the playlist load's max age to 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default 0 covers the case where the dialog was closed and no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play comes from the launching intent only on a fresh start, so recreation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // Without a list from the manager, an expandable list is loaded through the manager and
        // any other list is built at once from the resource arrays and shown.
        if (!Radio73391_PlaylistManager.hasPlaylist(this)) {
            // Load an expandable playlist, otherwise build it from the resources.
            playlistIsExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_types,
                    com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A restore of track info asks for a max age of 0; otherwise a saved list up to
                // one day old (86400000 ms) is accepted.
                long maxAge = (!restoringTrackInfo) ? 86400000L : 0L; // 1 day
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio73391/radio_playlist_395821_432666_73391";
                pe = pe.addTracks(this,
                        com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_files,
                        com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_titles,
                        com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_descriptions,
                        com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlaybackOrder();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();
                // A list built here is shown at once; the service receives it when it connects or
                // when a track is played.
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is computed from the arrays; on recreation both flags
            // already came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_types,
                        com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio73391_track_files);
            }
            // A list the manager is still expanding shows the refresh animation until
            // PLAYLIST_EXPANDED or an error arrives.
            if (Radio73391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys change music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady provides one.
        applyToolbarColor(-1);
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback state in the
     * background, returning whether any entry changed. onPostExecute then redraws the list. The
     * radio field must be set before execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio73391 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // On a mobile connection, items queued for download are started as downloads.
                boolean onMobile = NetworkState.isMobileConnected();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // With another list playing, the current item is the empty item, so no row
                    // matches it as current.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only with the file still
                                // present. A DOWNLOADED entry becomes cached under the same test,
                                // and otherwise falls back to NONE.
                                if (cacheItem.available) {
                                    if (!radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is the one fetched before the availability
                                // updates above, so those updates do not change the decision
                                // below.
                                CacheItem.CacheState status = cacheItem.state;
                                if (onMobile && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // service's current item are set to STOPPED.
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused the entry is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        service = radio.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = radio.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = radio.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked: an available entry whose
                    // file is gone loses availability, and a DOWNLOADED entry becomes available or
                    // returns to NONE.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // Entries that pass the check skip the change flag; only entries
                                // that changed set it.
                                if (cacheItem.available) {
                                    if (radio.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every intent it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to Radio73391_PlaylistManager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install
     * the new list with the current repeat mode and playback order, carry over the service's
     * position through syncPlaylist, and redraw the list. PLAYLIST_NOT_LOADED falls back to
     * expanding. ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A list loaded from file is installed here; a list that failed to load is rebuilt by
            // expansion, and an expansion error stops the refresh animation.
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service is playing this playlist.
                boolean svcActive = false;
                // Decided before the playlist field is replaced: the service counts as active when
                // it has no list or holds one the same as the old shown list.
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    svcActive = (svcPlaylist == null || svcPlaylist.isSameAs(playlist));
                }
                // Repeat mode is carried over from the old list, and shuffle comes from
                // getPlaybackOrder, which still reads the old list at this point.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio73391_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // syncPlaylist runs before the field is replaced because it compares the
                    // service's list with the old shown one.
                    syncPlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistView();
                    // A freshly loaded list is saved again so the manager's saved copy matches
                    // what is shown.
                    savePlaylist();
                    // When the service was playing the old list, or had none, it is given the new
                    // object so both sides share one list.
                    if (svcActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist is not cached so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether the service is playing this playlist.
                boolean svcActive = false;
                // Same decision as for a loaded list, made before the field changes; unlike
                // loading, expansion does not save here, because the manager was asked to save
                // after expanding.
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    svcActive = (svcPlaylist == null || svcPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio73391_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    syncPlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistView();
                    if (svcActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no list, so the animation never keeps running
                // after expansion ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when a playlist was saved.
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know;
                    // only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this list, so playback of another
            // list never changes these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and starts the time from
                    // zero without blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes from the service, which restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused shows play and blinks the elapsed time until playback resumes or
                        // stops.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped resets bar and time and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the list shows the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a non-empty text becomes blank unless
                // no_track is already shown; for example, title "Song" with the service stopped
                // gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title until the next title change.
                String errorMsg = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Context menu group ids.
    private enum GroupId {;
        /**
         * Group ids for the context menu; onContextItemSelected switches on them, so each value
         * must stay distinct. onCreateItemContextMenu adds items in the first five groups.
         */
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;
        static final int SHARE_TRACK = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_THEN_PLAY_THIS_TRACK = 11;
        static final int DOWNLOAD_THIS_TRACK = 12;
        static final int CANCEL_DOWNLOAD_OF_THIS_TRACK = 13;
        static final int BEGIN_PLAYING_THIS_TRACK = 14;
        static final int PLAY_THIS_TRACK = 15;
        static final int PAUSE_THIS_TRACK = 16;
        static final int STOP_THIS_TRACK = 17;
        static final int RESET_THIS_TRACK = 18;
        static final int REMOVE_DOWNLOAD_OF_THIS_TRACK = 19;
    }
}

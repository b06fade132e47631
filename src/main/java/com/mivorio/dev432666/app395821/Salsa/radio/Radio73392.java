/*
 * Runs a playlist screen for radio tracks. It gets its playlist in one of three ways: loading it
 * through Radio73392_PlaylistManager, expanding it through the same manager, or building it from
 * resource arrays. The playlist is shown in a RecyclerView, and playback is driven by starting a
 * bound AudioService with action intents. The service reports back through local broadcasts, which
 * AudioServiceReceiver turns into button, title, time and seek bar updates, while
 * PlaylistManagerReceiver swaps in newly loaded or expanded playlists. The playlist, audioService
 * and audioCacheService fields are shared by all these paths; onStart binds and registers
 * receivers, and onStop undoes each of them.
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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, so row taps, long presses and button presses all arrive in this
 * activity's methods.
 */
public class Radio73392 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized;
    static {
        initialized = true;
    }

    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour that was not -1 from onToolbarSwatchReady; that colour also
     * becomes the background of the music controls bar.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio73392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Either colour may arrive as -1 when no value is available. A -1 swatch leaves toolbarColor
     * and the controls background unchanged, while the text colour is always passed to
     * applyToolbarTheme, which treats -1 as a request to read the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this
                    .findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Both start at the same default and are rewritten by applyToolbarTheme; themeColor is the
     * value actually applied to the control icons and texts.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;

    /**
     * Picks themeColor, then tints the controls with it. An explicit colour is used as given; -1
     * reads the text colour of the toolbar_theme attribute, and if that attribute resolves to 0,
     * themeColor keeps its previous value. Example: the applyToolbarTheme(-1) call at the end of
     * onCreate, with a toolbar theme present, takes that theme's text colour. Each view lookup may
     * return null when the controls layout was not inflated, so each is checked.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }

        // The accent starts as themeColor and is replaced by the themed accent only when a toolbar
        // theme exists; getAccentColor receives themeColor as its second argument.
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colours with themeColor.
        ImageView img = this.findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        img = this.findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        img = this.findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * These carry the chosen action and playlist row across the asynchronous permission steps: the
     * rationale dialog, the system settings screen and the permission prompt. A value of -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3 so
     * that onActivityResult can recognise the return from that screen.
     */
    private static final int RW_SETTINGS_RATIONALE_REQUEST = 50;

    /**
     * Records the pending action first, because when storage write permission is missing the
     * method returns early and the result arrives later in onRequestPermissionsResult, which reads
     * pendingItemIndex. With permission granted, it maps the request code to a RingtoneManager
     * type and calls setAsSound directly: RINGTONE_REQUEST gives 1, NOTIFICATION_REQUEST gives 2,
     * ALARM_REQUEST (3) gives 4. Example: an alarm on row 5 becomes setAsSound(5, 4). Any other
     * code does nothing, and pending state is then cleared.
     */
    private void saveWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the permission request is made
            // only after the user presses OK; otherwise the prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(R.string.file_save_permission_request);
                this.showRationaleDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is passed as the request code, so
                                        // onRequestPermissionsResult switches on the same value
                                        // from 1 to 3 that started the flow.
                                        ActivityCompat.requestPermissions(Radio73392.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, any other button, and dismissing the dialog all
                                    // abandon the flow by clearing both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }

            // Pending values stay set on this path; they are cleared once the permission result
            // comes back.
            return;
        }

        switch (requestCode) {
            case RINGTONE_REQUEST:
                setAsSound(index, 1);
                break;

            case NOTIFICATION_REQUEST:
                setAsSound(index, 2);
                break;

            case ALARM_REQUEST:
                setAsSound(index, 4);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. The cancel listener covers back presses and outside taps, which trigger
     * neither button.
     */
    private void showRationaleDialog(String rationale,
                              DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Used when Settings.System.canWrite is false. After the rationale, OK opens the system screen
     * for this package's write-settings access with startActivityForResult. When the user returns,
     * onActivityResult checks canWriteSettings again and, if access was granted, resumes through
     * saveWithPermission with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        this.showRationaleDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                Radio73392.this.startActivityForResult(intent,
                                        RW_SETTINGS_RATIONALE_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * This builds the share text for one item. Example: title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A public URL follows after a space. With no title the URL
     * alone is used. A null item, or one with no title and no URL, gives an empty string.
     */
    private String listeningToText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistGiven = artist != null && artist.length() > 0;
                boolean albumGiven = album != null && album.length() > 0;
                boolean yearGiven = year != null && year.length() > 0;

                shareText = title;
                // Only the fields that are present go inside the brackets, joined by ", ".
                // Example: title "Song", empty artist, album "B" and year "2001" give "Song (B,
                // 2001)". With none of the three present, the title stands alone without brackets.
                if (artistGiven || albumGiven || yearGiven) {
                    shareText += " (";
                    if (artistGiven) {
                        shareText += artist;
                        if (albumGiven) {
                            shareText += ", " + album;
                        }

                        if (yearGiven) {
                            shareText += ", " + year;
                        }
                    } else if (albumGiven) {
                        shareText += album;
                        if (yearGiven) {
                            shareText += ", " + year;
                        }
                    } else if (yearGiven) {
                        shareText += year;
                    }

                    shareText += ")";
                }

                // Only a public URL is appended. A title is present on this path, so shareText is
                // non-empty and a space always comes before the URL.
                if (item.hasShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else {
                // hasShareableUrl is not consulted on this branch, so any non-empty uri becomes
                // the whole text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        if (shareText.length() == 0) {
            return shareText;
        }

        // A non-empty text is wrapped in the listening_to format string. The empty string is
        // returned unwrapped, so callers can test its length and fall back to the station name.
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * Stays -1 until onCreate fills in the default from StationNames; the share paths use it to
     * name the station when no track text is available.
     */
    int stationId = -1;

    /**
     * Read only on first creation in onCreate; its value becomes autoPlayTrack.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request codes for the three sound actions. They are also passed to requestPermissions, so
     * onRequestPermissionsResult recognises them, and saveWithPermission maps them to
     * RingtoneManager types 1, 2 and 4.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * True when the playlist comes from the manager rather than straight from resources. It
     * decides loading versus building in onCreate, reloading in onRestart and saving in onStop,
     * and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when updateRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * starts the refresh progress once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu; it is removed when this is false.
     */
    private boolean refreshNeeded;
    /**
     * Holds the inflated content of dialog 2, kept so that onPrepareDialog and onSaveInstanceState
     * can reach its views.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog. showTrackInfo fills it, onSaveInstanceState and onCreate
     * carry it across recreation, and onPrepareDialog displays it.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up. A non-null value means a lookup is pending, so it is
     * saved in the instance state.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * uri of the last live stream whose lookup failed. isNewBadHtml makes later requests for the
     * same uri skip the network lookup and show empty stream info instead.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Created on first use and then reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioServiceBound becomes true only once the connection arrives, while bindRequested is set
     * as soon as bindService is called. onStart checks both to avoid binding twice, and onStop
     * unbinds when either is set, including a bind that never connected.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding its context menu entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean timeBlinkOn = false;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private CacheLoader cacheConnection;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    /**
     * Created on the thread that constructs the activity, the main thread; task callbacks post
     * their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Row to play once the playlist and the service are both ready; -1 means none. Whichever of
     * onServiceConnected or refreshList first sees both present consumes the value and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound by onStart or playTrack. The service object comes out of serviceReference, and the
     * result of its get() is checked for null before use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            // Refreshes the title, time and buttons first. The blinker is restarted when this
            // screen's playlist is paused, because onStop stopped it.
            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists. A non-empty service playlist that isSameAs this one
            // replaces the activity's object, so both share one instance with the service's
            // current index and state, and the adapter shows it. An empty or missing service
            // playlist receives this one instead. A different non-empty playlist in the service is
            // left alone.
            if (playlist != null) {
                if (Radio73392.this.audioService != null) {
                    Playlist albCurrentPlaylist = Radio73392.this.audioService.getPlaylist();
                    if (albCurrentPlaylist != null && albCurrentPlaylist.size() != 0) {
                        if (playlist.isSameAs(albCurrentPlaylist)) {
                            playlist = albCurrentPlaylist;
                            Radio73392.this.audioService.playerType = 3;
                            Radio73392.this.audioService.setAutoPlay(false);
                            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(albCurrentPlaylist);
                            }
                        }
                    } else {
                        Radio73392.this.audioService.setPlaylist(playlist);
                        Radio73392.this.audioService.playerType = 3;
                        Radio73392.this.audioService.setAutoPlay(false);
                    }

                    // A track from the launching intent takes priority over autoPlayFirst. Both
                    // are cleared so that a later rebind does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Opens the shared cache file, then passes this screen's own cache file name to
            // mergeAndDelete.
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_FILES_JSON_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // The holder reference is dropped as well; audioCacheService keeps its last value.
            cacheBound = false;
            cacheConnection = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Each tick flips the elapsed time between visible and invisible. timeBlinkOn
                    // is toggled after the change, so the next tick does the opposite. Nothing
                    // happens until timeCurrentView has been found.
                    if (timeCurrentView != null) {
                        if (timeBlinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }

                        timeBlinkOn = !timeBlinkOn;
                    }

                }
            });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Polls the service position once a second while playing; a position of -1 is shown as 0:00.
     * The runnable posts itself again only while isPlaying() is true, so the chain ends on pause
     * or stop. It reposts on the seek bar when one is cached, otherwise on timeCurrentView.
     * updateNowPlayingUi removes pending copies before starting it, and onStop removes it from
     * timeCurrentView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause: pause appears only when the caller passes true and the
     * service holds this screen's playlist. Example: passing true while the service plays another
     * playlist still shows play. Buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean updateNowPlaying) {
        boolean showPause = updateNowPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from the last failed stream. A null uri
     * gives false, so the caller shows empty stream info instead of starting a lookup.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Callback target of the lookup tasks. The UI work is posted to the main-thread handler,
     * because the caller's thread is not known here. It closes progress dialog 3 and opens info
     * dialog 2 after filling the trackInfo fields.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio73392.this.removeDialog(3);
                    // A stream status adds the current song after a blank line and builds the
                    // stream section. A null or empty status gives the plain title and an empty
                    // stream section, which onPrepareDialog then hides.
                    if (info != null && info != StreamStatus.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds six lines: online or offline, then current and unique listeners,
                        // peak, maximum and bitrate, each joined by the platform line separator.
                        trackInfoShoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio73392.this.showDialog(2);
                    Radio73392.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops a lookup that is still running; a finished one is left as it is.
     */
    void stopTrackInfoLoading() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
    }

    /**
     * New track info starts at the top of the dialog's scroll view.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. It then stores the mode's enum name in the app preferences, where
     * getShuffleMode looks first. Example: SHUFFLE is stored as the string SHUFFLE and read back
     * with valueOf. commit writes synchronously. A null or empty toastMessage shows nothing, which
     * the menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, except that the service receives the mode
     * through setRepeatMode and the name is stored under REPEAT_MODE_PREF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * From API 23 (M), changing system settings requires the user to grant access, which
     * Settings.System.canWrite reports; below that level this method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Prepares a newly loaded playlist to take over from the one in the service. Without a service
     * or a new playlist nothing happens, and with no service playlist the new one is set directly.
     * When the service list does not match the activity's current playlist, it must be isSameAs
     * the new one, or the method returns and the service keeps its list; the current row is then
     * carried over. Finally the player state is copied and the service receives the new list.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when its item equals the service's current
                    // item. Otherwise the current item is searched for in the new list, first by
                    // equality and then by uri. Example: a service at index 2 on item X, while X
                    // sits at 5 in the new list, gives index 5 after the lookups. Only a valid
                    // index is applied.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Managed dialogs: id 2 is the track info alert, and id 3 is the indeterminate progress shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog can fill it before each showing.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops a running lookup, clears its state and removes the dialog, so
                // the next showDialog(3) creates a fresh one and onPrepareDialog starts a new
                // lookup. With no task running, cancelling does nothing more.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showing of a managed dialog. For id 2 it copies the trackInfo fields into
     * the views; for id 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below has a heading, a divider line and a text view. All three are
            // shown together when the value is non-empty and set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                final View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                final View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // immediately would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            Radio73392.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by item kind. Live streams use StreamMetadataTask unless their
            // uri already failed; assets use AssetInfoTask on a file descriptor; other items use
            // UrlMetadataTask on the uri. Every failure path clears the task and item and posts
            // removal of dialog 3.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Callback streamReceiver = new TrackInfoTask.Callback() {
                            @Override
                            public final void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                Radio73392.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void trackInfoNotAvailable(AudioItem audioItem) {
                                // Remembers the failed stream so that isNewBadHtml makes the next
                                // request for it skip the network.
                                lastBadHtml = item.uri;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio73392.this.removeDialog(3);
                                        }
                                    });
                                }

                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(item, streamReceiver);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // For a stream that already failed, info is shown at once with an empty
                        // stream status and no task.
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.Callback metadataReceiver = new TrackInfoTask.Callback() {
                        @Override
                        public final void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                            Radio73392.this.showTrackInfo(item, info);
                        }

                        @Override
                        public final void trackInfoNotAvailable(AudioItem audioItem) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio73392.this.removeDialog(3);
                                    }
                                });
                            }

                        }
                    };
                    boolean asset = item.isAsset();
                    if (asset) {
                        AssetInfoTask assetTask = new AssetInfoTask(item, metadataReceiver);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetFileName = item.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }

                            AssetFileDescriptor afd = this.getAssets()
                                    .openFd(assetFileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // An asset that cannot be opened never starts the task, so the
                            // progress dialog is removed here.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio73392.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(item, metadataReceiver);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing to look up, the progress dialog is removed right away.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio73392.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Share is pinned to the action bar with its own icon when shareVisible is set, and removed
     * otherwise. The refresh item is kept only when refreshNeeded is true. Its reference is stored
     * for updateRefreshAction and stopRefreshAction, and a progress request made before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Produces "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Actions expected from the playlist manager. onStart registers the same strings as literals,
     * so changing one requires changing the other.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_EXPAND_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.action.EXPAND";

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's static copy, keeping the old repeat mode and the stored shuffle mode, then
     * refresh the list and, when appropriate, hand it to the service. LOADED also saves the
     * playlist and updates the now-playing UI, while EXPANDED stops the refresh progress.
     * NOT_LOADED starts an expansion from resources. Among the errors, only ERROR_EXPANDING has an
     * effect, which is to stop the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST_ACTION.equals(action)) {
                // Decided before playlist is replaced, because the test compares the service list
                // with the old playlist. The service is updated only if it has no playlist or
                // already holds this one, never when it holds another playlist.
                boolean shouldApplyToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio73392_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // Called while playlist still points at the old list, which
                    // applyPlaylistToService compares against.
                    applyPlaylistToService(loadedPlaylist);
                    playlist = loadedPlaylist;
                    // Repeat keeps the current list's mode. Shuffle comes from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    savePlaylist();
                    if (shouldApplyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }

                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST_ACTION.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST_ACTION.equals(action)) {
                boolean shouldApplyToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio73392_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    applyPlaylistToService(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    if (shouldApplyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager returned no playlist, so the progress does not stay
                // on.
                stopRefreshAction();
            } else if (!PLAYLIST_SAVED_BROADCAST_ACTION.equals(action)
                    && PLAYLIST_ERROR_BROADCAST_ACTION.equals(action)) {
                String playlistStatus = intent
                        .getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 86400000 ms, which is 24 hours; it is sent as the load's MAX_AGE_MILLISECS. onCreate sends 0
     * instead when the track info dialog is showing or its info is being fetched.
     */
    private static final long SUPPRESS_AUTO_REFRESH_TIMEOUT = 86400000L;

    /**
     * Actions registered for setRingtoneReceiver in onStart.
     */
    private static final String RINGTONE_SET_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_BROADCAST_ACTION =
            "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR";

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST_ACTION.equals(action)) {
                SET_RINGTONE_ERROR_BROADCAST_ACTION.equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reconciles the cache record of every playlist item with the files on disk and with current
     * playback, off the main thread. host must be set before execute, since doInBackground reads
     * its playlist and services. The task returns true when any record changed, and onPostExecute
     * then refreshes the list rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio73392 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // Queued downloads start only when NetworkState.isMobileConnected() returns true.
                boolean canDownload = NetworkState.isMobileConnected();
                if (host.audioService != null) {
                    boolean isCurrentPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service holds another
                    // playlist. A row is treated as current only when isCurrentPlaylist is also
                    // true.
                    AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int nitems = host.playlist.size();

                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < nitems && !this.isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (host.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                boolean changeState;
                                // An item marked available loses that flag when its cache file no
                                // longer exists.
                                if (cacheItem.available) {
                                    if (host.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        changeState = true;
                                    } else {
                                        changeState = false;
                                    }

                                    if (!changeState) {
                                        host.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record whose file exists is marked available,
                                    // and one whose file is gone is reset to NONE. Both outcomes
                                    // count as a change.
                                    if (host.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        changeState = true;
                                    } else {
                                        changeState = false;
                                    }

                                    if (changeState) {
                                        host.audioCacheService.setAvailable(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Downloads queued items only for downloadable, non-live tracks. A
                                // PLAYING or STREAMING record on any row other than the service's
                                // current item is set to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            host.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs whether or not the uri was tracked. The current row gets
                            // STREAMING, PLAYING or PAUSED from the service; any other service
                            // state leaves it untouched through continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        service = host.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = host.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = host.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run.
                    int nitems = host.playlist.size();

                    for (int i = 0; i < nitems && !this.isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                boolean changedState;
                                if (cacheItem.available) {
                                    if (host.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        changedState = true;
                                    } else {
                                        changedState = false;
                                    }

                                    if (!changedState) {
                                        host.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        changedState = true;
                                    } else {
                                        changedState = false;
                                    }

                                    if (changedState) {
                                        host.audioCacheService.setAvailable(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService svc = host.audioCacheService;
            }

            // The result is boxed because the AsyncTask is untyped.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list as it is.
            if (!this.isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles player broadcasts only while the service holds this screen's playlist; broadcasts
     * about another playlist are ignored. STATE_CHANGED switches buttons, blinking and progress.
     * POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message as the title. TRACK_CHANGED is received but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                    int playerType = intent
                            .getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Paused shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // A new track is being prepared, so the title comes from the service and
                        // the position restarts at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (progressBlinker != null
                                    && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null
                                    && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // onStop may have dropped the seek bar reference, so the view is looked up
                        // again.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null
                                    && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Any title except the no_track text is cleared.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                    }

                    // Rows are redrawn after every state change so that their play state stays
                    // current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent
                                .getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent
                                .getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent
                            .getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A text arriving while the service
                    // is stopped is blanked unless the current status is already the no_track
                    // text. Example: stopped with status "Song" gives an empty title.
                    if (text != null && text.length() != 0) {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Keys in the activity's own preferences. savePlaylistState writes the first visible row, the
     * player state name and the current index under these keys, and refreshList reads the row
     * back.
     */
    private static final String ITEM_LIST_KEY = "listIndex";
    private static final String TRACK_INFO_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * File names passed to the cache service once it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILES_JSON_FILENAME = "Radio73392_cache.dat";

    private void setCurrentTimeText(String newTime) {
        if (timeCurrentView == null) {
            timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(newTime);
        }
    }

    /**
     * Sets the activity playlist's index, then takes the item from the adapter; without an adapter
     * item or a service, nothing more happens. Otherwise the service gets this playlist and a play
     * intent with the index. trackTitleView is cleared because updateNowPlayingUi sets the title
     * only when that view is null, so the title gets reloaded. When not yet bound, the same intent
     * binds with flag 1, BIND_AUTO_CREATE, and onServiceConnected updates the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index)
                : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                this.bindService(intent, audioServiceConnection, 1);
            } else {
                updateNowPlayingUi();
            }

        }
    }

    /**
     * statusText is kept as well, because it is saved in the instance state and the receiver
     * compares it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Requires external storage in the "mounted" state, a playlist and a valid row. Live streams
     * are refused, and so is a ringtone on devices without phone service. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type and does the work.
     * Each refusal is shown as a long toast.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager's notification (2), alarm (4) and ringtone (1) types; any other
     * value throws IllegalArgumentException. setAsSound, its only caller, passes just these three
     * values.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }

        return this.getString(resId);
    }

    /**
     * Keys in the shared app preferences file returned by getAppPreferences.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template is
     * put into the manager's static slot before the service starts, carrying the name, AUTOMATIC
     * source, stored shuffle mode, repeat OFF and the class name as id. The intent carries the
     * four array ids, the json file name and SAVE_AFTER_EXPANDING. The refresh progress starts
     * now, and the EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION,
                null, this.getApplicationContext(),
                Radio73392_PlaylistManager.class);
        Playlist.PlaylistExpander itemExpander = new Playlist.PlaylistExpander(this);
        itemExpander.name = "Radio73392/radio_playlist_395821_432666_73392";
        itemExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        itemExpander.shuffleMode = getShuffleMode();
        itemExpander.repeatMode = Playlist.RepeatMode.OFF;
        itemExpander.id = this.getClass().getName();
        Playlist.PlaylistExpander expander = itemExpander;
        Radio73392_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73392_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73392_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73392_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73392_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73392_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * Creates the adapter once, then only swaps its playlist, and restores the scroll position
     * saved by savePlaylistState. With both playlist and service present, a pending auto-play
     * starts when the service is stopped, or paused on another playlist. Because && binds tighter
     * than ||, a service paused on this playlist is not restarted. Example: autoPlayTrack 3 with
     * the service stopped plays row 3 and resets autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio73392));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(ITEM_LIST_KEY, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With nothing pending, the method returns before autoPlayFirst is touched.
                    if (!autoPlayFirst) {
                        return;
                    }

                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named preferences file that any component using the same name shares, unlike
     * getPreferences, which belongs to this activity only.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks at the stored preference first, then the activity's playlist, then the service, and
     * finally falls back to SEQUENTIAL. Example: with nothing stored and no playlist but a bound
     * service, the service's mode is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * If the menu has not been created yet there is no item to expand, so progressWhenReady is set
     * and onCreateOptionsMenu starts the progress later.
     */
    private void updateRefreshAction() {
        boolean calledTooSoon = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            calledTooSoon = false;
        }

        progressWhenReady = calledTooSoon;
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so it is
     * there when the SAVE action is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.action.SAVE",
                null, this, Radio73392_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73392_playlist.json");
        Radio73392_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startLoadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.action.LOAD",
                null, this, Radio73392_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73392_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeout);
        this.startService(intent);
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that case is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(ITEM_LIST_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(TRACK_INFO_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as having no phone; a missing
     * manager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager tmgr = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr == null
                || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores playback state: returns true whenever the service holds a playlist that isSameAs
     * this screen's, and false when either playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(playerPlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes the controls only for this screen's playlist. The title is fetched only when
     * trackTitleView is null, which playTrack and onStop arrange. A pending progressUpdater is
     * removed before reposting, so only one once-a-second chain runs.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater,
                            1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Keys for the instance state written in onSaveInstanceState and read in onCreate.
     */
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String EXTRA_TRACK_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_SCROLL_Y = "TrackInfoScrollY";

    private static final String EXTRA_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and the playback index each time the screen leaves the foreground.
        super.onPause();
        this.savePlaylistState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the player unless a bind is already connected or pending, then registers the three
     * local receivers. localBroadcastManager is created in onCreate, which runs before this. Each
     * receiver field is null after onStop, so registration happens once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // The START action carries the player type; bind flag 1 is BIND_AUTO_CREATE.
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, 1);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new Radio73392.AudioServiceReceiver();
            if (audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    RINGTONE_SET_BROADCAST_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_BROADCAST_ACTION);
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Radio73392.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, and stops the blinker and updater with the time left visible. It then unbinds
     * and unregisters the receivers. The cached title and seek bar views are dropped so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio73392_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blinker is started again by onServiceConnected after the next bind.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Also unbinds when the bind was requested but has not yet connected.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For a managed playlist, an EXPANDED status triggers a new expansion, and a SAVED status
     * reloads with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio73392_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.startLoadPlaylist(SUPPRESS_AUTO_REFRESH_TIMEOUT);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops work that could still call back into this activity before it goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If access is now granted and an action is
        // pending, saveWithPermission continues with the storage permission step; otherwise the
        // pending action is dropped.
        if (requestCode == RW_SETTINGS_RATIONALE_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission and map to RingtoneManager types 1, 2 and
     * 4. An empty grantResults, which the platform delivers when a request is interrupted, counts
     * as denied. Pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        String eventName = analyticsEventName();
        eventName = this.getActivityTitleForAnalytics();
    }

    /**
     * Buttons are matched in the order play, pause, stop, previous, next, shuffle, repeat. Play
     * hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist; pause and stop send service actions. Previous and next go to the service when it
     * holds this playlist; otherwise they only move this playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id != R.id.prev) {
                            if (id != R.id.next) {
                                if (id != R.id.indicator_shuffle) {
                                    if (id == R.id.indicator_repeat) {
                                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                                        // a toast naming the new mode. A missing playlist counts
                                        // as OFF, so the first press selects ONE_TRACK.
                                        Playlist.RepeatMode repeatMode = playlist != null
                                                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (repeatMode) {
                                            case OFF:
                                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                                this.setRepeatMode(repeatMode, this
                                                        .getString(
                                                                R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                                this.setRepeatMode(repeatMode, this
                                                        .getString(
                                                                R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                repeatMode = Playlist.RepeatMode.OFF;
                                                this.setRepeatMode(repeatMode, this
                                                        .getString(
                                                                R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                } else if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the
                                    // stored or current mode.
                                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                            this.getString(R.string.audio_shuffle_is_on));
                                } else {
                                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                            this.getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                Intent intent;
                                if (isPlayingCurrentPlaylist()) {
                                    intent = new Intent(audioService.getNextAction(),
                                            null, this,
                                            audioService.getClass());
                                    startService(intent);
                                } else if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Intent intent;
                            if (isPlayingCurrentPlaylist()) {
                                intent = new Intent(audioService.getPreviousAction(),
                                        null, this,
                                        audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        this.startService(intent);
                    }
                } else if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                Radio73392.this.startService(intent);
                String eventName = analyticsEventName();
                eventName = this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Refresh saves the scroll state and expands the playlist again. Share prefers the service's
     * now-playing text and current item, then this playlist's current item, then the station name.
     * The shuffle items return false so the superclass also sees them, and the repeat items count
     * as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                String eventName = analyticsEventName();
                eventName = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String songTitle = "";
                // Example: now-playing "Song" with a shareable uri gives the listening_to text for
                // "Song", followed by a space and the uri. The no_track text is never shared,
                // which leaves only the uri, if there is one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title
                            .equals(this.getString(R.string.no_track))) {
                        songTitle = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUrl()) {
                        if (songTitle.length() > 0) {
                            songTitle = songTitle + " ";
                        }

                        songTitle = songTitle + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    songTitle = this.listeningToText(item);
                }

                // With nothing to share from either source, the station name is used.
                if (songTitle.length() == 0) {
                    songTitle = this.getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", songTitle);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * The group id tells onContextItemSelected which action was picked, and the item id carries
     * the row position. The track info entry needs an item, and the ringtone entry also needs
     * phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Groups that break out of the switch still return true at the end; unknown groups go to
        // the superclass.
        int itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // With write-settings access, the flow goes straight to the storage permission
                    // step; without it, the user is first sent to the system settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            this.saveWithPermission(RINGTONE_REQUEST, itemId);
                        } else {
                            this.requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                        }

                        return true;
                    }
                    break;
                case 2: // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            this.saveWithPermission(NOTIFICATION_REQUEST, itemId);
                        } else {
                            this.requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                        }

                        return true;
                    }
                    break;
                case 3: // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            this.saveWithPermission(ALARM_REQUEST, itemId);
                        } else {
                            this.requestWriteSettingsPermission(ALARM_REQUEST, itemId);
                        }

                        return true;
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        // An empty share text falls back to the station name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.listeningToText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6: // trackInfo
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            // Stores the item and shows dialog 3, after which onPrepareDialog
                            // starts the lookup.
                            trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 11: // play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Applies only to downloadable, non-live tracks. A pending play intent is
                        // handed to the cache service, which downloads the track with autoplay.
                        // The intent carries the row, player type, playlist id, manager prefix,
                        // title, and a pending load intent for the saved playlist. A bound service
                        // is called directly; otherwise the DOWNLOAD intent is started.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because intents that differ only in their extras would otherwise
                            // match an existing PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio73392_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio73392_PlaylistManager.createLoadIntent(this,
                                    "Radio73392_playlist.json");
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this,
                                            requestCode, intent, 0);
                            // A null PendingIntent from getService is reported with a toast saying
                            // the audio service could not be started.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            String analyticsEventName = analyticsEventName();
                            analyticsEventName = this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set to false is started.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
                                                false);
                                startService(downloadIntent);
                                return true;
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one, nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    String analyticsEventName = analyticsEventName();
                    analyticsEventName = this.getActivityTitleForAnalytics();
                    return true;
                case 16: // pause
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds.
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.isSameAs(audioService.getPlaylist());
                        if (match && playlist.isCurrentIndex(itemId)) {
                            Radio73392.this.audioService.playerType = 3;
                            Radio73392.this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            Radio73392.this.startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.isSameAs(audioService.getPlaylist());
                        if (match && playlist.isCurrentIndex(itemId)) {
                            Radio73392.this.audioService.playerType = 3;
                            Radio73392.this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            Radio73392.this.startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the service's current row, playback is stopped first. For any row,
                        // the saved progress is reset to 0 when the cache service is bound, and
                        // the rows are redrawn whenever something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri
                                        (itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri
                                    (itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent is started.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Saves the lookup item, the failed-stream uri and the dialog fields. The description scroll
     * is read from the live view only while dialog 2 is showing; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(EXTRA_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Order matters: LocalBroadcastManager is created first because onStart registers receivers
     * with it. Next the controls are inflated and the list is set up, saved state is restored, and
     * the playlist is loaded, built or left to the manager. Finally the theme is applied with -1
     * so that the toolbar theme's text colour is used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio73392_activity_title);
        ViewStub controlsStub = (ViewStub) this
                .findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID, the inflated root keeps its own id from radio_controls; the buttons are
            // then looked up among the inflated views.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsRoot = controlsStub.inflate();
            if (controlsRoot == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean showTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            // A saved lookup item means a lookup was pending when the activity was destroyed.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState
                    .getBoolean(EXTRA_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState
                    .getBoolean(EXTRA_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState
                    .getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        // Runs only on first creation, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;
        // Without a stored playlist in the manager, an expandable playlist is loaded from its json
        // file. It uses the 24-hour max age, or 0 when the track info dialog is showing or its
        // info is being fetched. A playlist that cannot be expanded is instead built from the
        // resource arrays and shown at once.
        if (!Radio73392_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73392_track_types,
                    R.array.Radio73392_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = SUPPRESS_AUTO_REFRESH_TIMEOUT;
                }

                startLoadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander itemExpander = new Playlist
                        .PlaylistExpander(this);
                itemExpander.name = "Radio73392/radio_playlist_395821_432666_73392";
                Playlist.PlaylistExpander expander = itemExpander
                        .addTracks(this,
                                R.array.Radio73392_track_files,
                                R.array.Radio73392_track_titles,
                                R.array.Radio73392_track_descriptions,
                                R.array.Radio73392_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With a playlist already in the manager, expandability is computed only on first
            // creation and otherwise comes from the saved state. A running expansion shows the
            // refresh progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio73392_track_types,
                        R.array.Radio73392_track_files);
            }

            if (Radio73392_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this
                .findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The rotation at creation time is recorded in lastRotation.
        if (d != null)
            this.lastRotation = d.getRotation();

        this.applyToolbarTheme(-1);
    }

    /**
     * Loads the content ad again into the same layout when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this
                .findViewById(R.id.contentAdLayout));
    }
}

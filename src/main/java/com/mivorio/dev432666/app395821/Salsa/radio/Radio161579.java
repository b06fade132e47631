/*
 * An Android screen that lists a radio playlist in a RecyclerView and drives playback by sending
 * intents to AudioService, which it binds in onStart and unbinds in onStop. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Radio161579_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback broadcasts reach AudioServiceReceiver, which updates the
 * title, elapsed time, play/pause buttons and the blinking paused display. A per-track context
 * menu sets ringtones through a permission and write-settings flow, shares the track, manages
 * cached downloads, and opens a track-info dialog that a background metadata task fills. Shuffle
 * and repeat modes are stored in shared preferences, and most screen state is carried across
 * recreation through the instance-state bundle.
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
import android.content.res.AssetManager;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio161579 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, and the
     * share actions use it for fallback text when a track yields no message.
     */
    int stationId = -1;

    /**
     * The ringtone request waiting on a permission prompt or the write-settings screen: which kind
     * (1 ringtone, 2 notification, 3 alarm) and at which track. -1 in either field means nothing
     * is pending; every finish or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Primary toolbar color kept from onToolbarSwatchReady; it stays at its previous value when
     * the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing, so it can be
     * saved and restored, and so the Stopped handling can tell a real title from the no_track
     * message.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast: showToast swaps its text, so quick taps on shuffle or repeat update
     * one message instead of queueing several.
     */
    private Toast toast = null;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The icon and text tint; both fields start at the same fixed value until applyToolbarColor
     * overwrites them.
     */
    private int toolbarColorOverride = -536870913;
    private int toolbarColorDerived = -536870913;
    /**
     * serviceBound becomes true only when the connection reports the service; bindRequested is set
     * as soon as bindService is called. onStart checks both so it never binds twice, and onStop
     * unbinds when either is set, even if the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Non-null only after cacheConnection connects; every cache action checks it and falls back to
     * sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheServiceHolder;
    /**
     * Cancelled with interruption in onStop, so a cache sync doesn't outlive the visible screen.
     */
    private CacheSyncTask runningTask;
    /**
     * Gate both the context-menu entries built in onCreateItemContextMenu and the matching actions
     * in onContextItemSelected; a false flag hides the entry and ignores the action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the toolbar share action is forced to always show; when false it is removed from
     * the menu.
     */
    private boolean shareActionShown = true;
    /**
     * Current phase of the paused-time blink; the blink runnable shows the time view when true,
     * hides it when false, then flips the flag.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so it posts onto the main thread; dialog changes
     * that may be triggered from lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start and reset to -1 once the playlist and service are both ready, whether or not
     * it played.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True when the resource tracks must be expanded by the playlist manager service; this enables
     * the refresh action and the load, expand and save round trips in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean resumedFlag;
    /**
     * Inflated once per creation of the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, set by setTrackInfo and saved across recreation so the
     * dialog can be shown again with the same text and scroll position.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata lookup reported nothing; a later info request for
     * the same URI skips the network lookup and shows the dialog with an empty status block.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info lookup is in progress, or null. A non-null value is saved in instance
     * state, and onCreate treats it as an unfinished lookup when choosing the playlist load age.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so the wait dialog's cancel handler and onDestroy can cancel
     * it; fetchTrackInfo and hideTrackInfoProgress clear it once the lookup is over.
     */
    TrackInfoTask infoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stores the text before touching the view, so the value survives even when the controls are
     * not inflated; the view is looked up lazily because onStop and playTrack drop the cached
     * reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the controls only while the bound service is playing this screen's playlist, so a
     * service busy with another list leaves this screen untouched.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                //  Reset the track title, in case it changed while our UI
                //  was destroyed and recreated.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                //  Show the current playback position
                int pos = audioService.getPosition();
                // A position of -1 from the service shows "0:00"; any other value is passed
                // through TimeFormatter.
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps at most one pending progress tick, so
                        // repeated refreshes can't start several once-a-second loops.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The service's playing state only counts when it plays this playlist; otherwise the play
        // button shows. Exactly one of play and pause is visible when both views exist.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means the adapter had no valid position for the click, so nothing
        // plays.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries its action in the group id (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the track position in the item id; onContextItemSelected
        // decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem song = playlist.getItem(position);
            if (song != null) {
                menu.setHeaderTitle(song.title);
                // The track-info entry is added only when a song exists at that position; a null
                // song gets a generic header and only the other entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, as judged by isPhoneAvailable.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Both buttons go to okListener, which must switch on the button value it receives; dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private static String getEventName() {
        // Returns "radio_event": the lower-cased type name with a fixed suffix.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio161579_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int statusColor) {
        // -1 means the swatch had no primary color; the stored color and the controls' background
        // then stay as they were.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;  //  Save for later
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The status color goes through applyToolbarColor, where -1 again means derive from the
        // toolbar theme.
        applyToolbarColor(statusColor);

    }


    /**
     * A color of -1 means none was given. If the theme attribute is set, the toolbar theme's text
     * color is used. Otherwise the earlier override stays. The chosen color
     * tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            //  This derives the color from the toolbar theme, if any
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // getThemeResId gives 0 when the toolbar_theme attribute is unset; then the color
            // stays -1 and the previous override is kept.
            if (theme != 0) {
                Context themeBg = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getTextColor(themeBg);
                toolbarColorOverride = color;  //  Becomes the new "default"
            }
        } else {
            toolbarColorOverride = color;
        }

        // The derived color is the toolbar theme's secondary text color. It stays equal to the
        // override when no toolbar theme is set or the theme has none.
        toolbarColorDerived = toolbarColorOverride;  //  Assume no toolbar theme
        // The theme lookup is repeated here because the derived color is needed in both branches
        // above, not only when the incoming color was -1.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeBg = ThemeUtils.getThemedContext(this, theme);
            toolbarColorDerived = ThemeUtils.getAccentColor(themeBg, toolbarColorOverride);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the override color; the
        // title, time and stop views below get the same color.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColorOverride);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50 is the request code requestWriteSettings uses to open the system write-settings
        // screen. If the permission was granted there, the stored ringtone request is replayed;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    //  Try the request again now
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still gets every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // The service is handed this playlist before the play intent so it plays from this
            // list; the intent carries the playlist's current index, or 0 when there is no
            // playlist.
            case R.id.play:
                if (audioService != null) {
                    //  Make sure the service plays from our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are only requested; the buttons change when the service's
            // STATE_CHANGED broadcast arrives.
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // When the service is playing this list it moves to the previous track itself;
            // otherwise only the local selection moves and the list redraws, with no playback
            // started.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same split as previous: the service advances while it plays this list, otherwise the
            // local playlist advances with the MANUAL reason.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes, starting from the mode getPlaylistMode
                // reports, and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or repeat mode counts as OFF, so the first tap in that case selects ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the broadcast receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio161579_activity_title);
        boolean gettingTrackInfo;
        //  Inflate the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id lets the inflated controls keep the ids from
            // radio_controls, which the button lookups below rely on.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        //  Find and cache the play, pause, and stop buttons.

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

        // The layout set by setContentView must contain R.id.recycler; the rest of the class uses
        // recyclerView without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);  // Remember for later
        }

        // Restores the dialog and toolbar state saved by onSaveInstanceState with the same key
        // names. gettingTrackInfo becomes true if the info dialog was showing or a lookup was
        // still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the screen doesn't replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        //  Build the playlist from our track resources
        autoPlayPending = false;
        // Three paths: no saved playlist and expandable tracks ask the manager to load; no saved
        // playlist and plain tracks build the playlist here; a saved playlist waits for the
        // manager's broadcasts.
        if (!Radio161579_PlaylistManager.hasSavedPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio161579_track_types, R.array.Radio161579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes one day as the maximum age; if the info dialog was showing
                // or a lookup was pending, 0 is passed instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Name, source, modes and id match what expandPlaylist sets, so both ways of
                // building give the playlist the same identity fields.
                expander.name = "Radio161579/radio_playlist_395821_432666_161579";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio161579_track_files,
                        R.array.Radio161579_track_titles,
                        R.array.Radio161579_track_descriptions,
                        R.array.Radio161579_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from preferences when one is stored; repeat always starts
                // OFF here.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags were already restored from the bundle, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio161579_track_types, R.array.Radio161579_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still busy, the refresh action shows progress, or does so as soon
            // as the menu is created.
            if (Radio161579_PlaylistManager.isWorking(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        //  Cache the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme, if one is set.
        applyToolbarColor(-1);

    }

    @Override
    protected void onDestroy() {
        // Cancels the running lookup so its callback doesn't try to show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // Drops the reference so nothing in this instance keeps using the service after
        // destruction.
        audioService = null; // Invalidate reference
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown it is forced to always appear as an action with its own icon;
        // otherwise the item is removed.
        if (shareActionShown) {
            //  Force the share action to show all the time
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

        // refreshItem is kept so updateRefreshMenu can expand it as a progress view. If progress
        // was requested before the menu existed, it starts now; without the refresh action the
        // item is removed and the reference cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This action only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position and player state are saved before the playlist is rebuilt
                // through the manager.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text plus the URI of a
                // non-asset item, then the playlist's current item, then the station name. For
                // example, now-playing "X" with remote URI "u" becomes the listening_to text for
                // "X", then a space and "u".
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are skipped, so only a real title is
                    // shared.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && !current.isAsset()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle menu items are returned as unhandled, so the superclass also gets them
                // after the mode is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service; the item counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the superclass signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Starts refresh progress by expanding the action view; before the menu exists it only records
     * the request, which onCreateOptionsMenu picks up and onSaveInstanceState keeps.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            //  It was ready, so start it immediately
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            //  Wait until the menu item is ready, then start it.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request as well, so a later onCreateOptionsMenu doesn't start progress
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to load the playlist JSON file, passing the maximum age in
     * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expire) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.LOAD",
                null,
                this, Radio161579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio161579_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expire);
        startService(intent);
    }

    /**
     * Rebuilds the playlist in the manager service from the resource arrays and asks it to save
     * afterwards; PlaylistManagerReceiver takes the result from PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio161579_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio161579/radio_playlist_395821_432666_161579";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The empty playlist with this screen's identity fields is set on the manager before the
        // service starts, so the expansion fills a playlist that carries the same identity.
        Radio161579_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio161579_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio161579_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio161579_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio161579_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio161579_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows while the expansion runs; it is hidden on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        updateRefreshMenu();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio161579));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row stored by savePlaylistState, or the top if none was stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on a different playlist; a service
                // paused on this same list is left alone. For example, paused on another playlist
                // with autoPlayTrack 2 plays track 2.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is used once, whether or not it started playback.
                autoPlayTrack = -1;
            } else {
                // With no requested track and no pending auto-play, it returns early without
                // clearing anything.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set first, so the list shows the selection even when no service can
            // play it yet.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this index and a service reference
        // exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again; the UI refresh
            // then happens in onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, CancelHandle, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // which holds the list position and player state.
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The lookup order is the stored preference, then the playlist's mode, then the service's
        // mode, and finally SEQUENTIAL. The stored value is an enum name written by
        // setPlaylistMode.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the local playlist and the service's playlist, which may be the same object, get
        // the mode, so a change takes effect whether or not the service plays this list.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the repeat mode through its own setter, while the local playlist gets
        // the field directly; the mode is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; -1, meaning no row is fully visible, is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current track are stored only when a playlist exists; the
                    // scroll index is stored either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound, a playlist exists and the service's playlist is the
        // same as this one; much of the UI and the service broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) changing the system ringtone needs the write-settings grant;
        // earlier versions need no such check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on many
        // Wi-Fi-only tablets, reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Examples: title "Song" with artist "A", album "B" and year "1999" gives "Song (A, B, 1999)".
     * Album and year only give "Song (B, 1999)". Year only gives "Song (1999)". No details gives
     * "Song". A remote track adds a space and its uri. Without a title, the uri alone is used. The
     * result is wrapped in the listening_to string, or empty when there is no text.
     */
    private String buildNowPlayingText(AudioItem song) {
        String text = "";
        if (song != null) {
            String title = song.title;
            if (title != null && title.length() > 0) {
                String artist = song.artist;
                String album = song.album;
                String year = song.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the fields present, in the order artist,
                // album, year, each separated by a comma and a space.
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
                // Asset tracks give the title alone; any other track appends a space and its URI.
                text = !song.isAsset() ? (title.length() > 0 ? title + " " : title) + song.uri : title;
            } else {
                String uri = song.uri;
                if (uri != null && uri.length() > 0) {
                    text = song.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request so it can be replayed after the settings screen or a permission prompt.
     * which is 1, 2 or 3 for ringtone, notification sound and alarm sound, and it doubles as the
     * permission request code that onRequestPermissionsResult switches on. trackIndex is the track
     * position.
     */
    private void requestSetSound(int which, int trackIndex) {
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;
        // Writing the ringtone file needs external storage permission; without it the request
        // either shows a rationale first or asks directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //  Permission not granted. See if we should show rationale, or can do it directly
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with the stored kind as request code; any other
                // button clears the pending request.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //  OK
                                        ActivityCompat.requestPermissions(Radio161579.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //  Cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                //  We can prompt directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
            // The work continues in onRequestPermissionsResult once the user answers.
            return;
        }
        //  We already have permission
        switch (which) {
            case 1:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int which, int trackIndex) {
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult replays the request if access was granted. Any other button or a cancel
        // drops it.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setRingtoneFromItem(int position, int type) {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, and a phone present for ringtones. Each failure shows a toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem song = playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null;
        if (song == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (song.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the sound type go to SetRingtoneService, which reports
        // back through the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", song);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 means no track, so the
        // superclass handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound actions first check the write-settings grant; without it the user is sent
            // through requestWriteSettings, and the same kind and track are replayed afterwards.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    // Shares the chosen track's text, or the station name when buildNowPlayingText
                    // returns empty; a missing playlist or item only shows a toast.
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(trackIndex);
                        if (song != null) {
                            String message = buildNowPlayingText(song);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 6:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(trackIndex);
                    if (song != null) {
                        song.type.isLiveStream();
                        // Recording the item before showing the wait dialog matters:
                        // onPrepareDialog reads pendingInfoItem to start the lookup.
                        pendingInfoItem = song;
                        showDialog(WAIT_DIALOG); //  Show a "please wait" dialog
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(trackIndex);
                    // Download-and-play applies only to downloadable tracks that are not live
                    // streams.
                    if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = song.title;
                        // The play intent carries the track, player type, playlist id, manager
                        // prefix and title, so AudioService can start the track after the download
                        // even if this screen is gone.
                        Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio161579_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", trackTitle);
                        }
                        //  Lets the playlist be reloaded if the activity is gone when playback starts.
                        Intent loadIntent = Radio161579_PlaylistManager.createLoadIntent(this, "Radio161579_playlist.json");
                        // Each PendingIntent uses a fresh request code from IdGenerator, so a new
                        // request doesn't replace an earlier one that has an otherwise equal
                        // intent.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistIntent);

                        PendingIntent onLoadedPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // Without the pending play intent the cache service would have nothing to
                        // fire after downloading, so a toast is shown and the action ends.
                        if (onLoadedPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with autoplay on and the pending play intent reaches it.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(song.uri, false, true, onLoadedPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", song.uri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                    onLoadedPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(trackIndex);
                    // Download only: the same checks, with autoplay off and no play intent.
                    if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(song.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", song.uri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem song = playlist.getItem(trackIndex);
                    if (song != null) {
                        audioCacheService.cancelDownload(song.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this playlist and its current
                    // track is the chosen one; other tracks are ignored.
                    boolean same = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    //  If we're playing the requested track, seek to the start.
                    //  Either way, reset its saved progress.
                    boolean changed = false;
                    // For the track that is playing, playback stops back at the start. The saved
                    // position is reset to 0 only while the cache service is bound. Without it, a
                    // track that is not playing is left unchanged.
                    boolean same = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        // The list redraws only if playback stopped or a saved position was reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(trackIndex);
                    if (song != null) {
                        // Deletes the cached copy directly when bound, otherwise through a DELETE
                        // intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(song.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", song.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Ids of the two managed dialogs, passed to showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int WAIT_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Both OK and cancel clear showingTrackInfo, so a
                                                // later state save doesn't bring the dialog back.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                return builder.create();
            case WAIT_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup and removes the dialog; when no task is
                // running, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(WAIT_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Only filled while showingTrackInfo is set; each section's heading, divider and text
            // are hidden together when its value is empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll position is applied after a post, when the
                                // scroll view has had a layout pass with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == WAIT_DIALOG) {
            // Preparing the wait dialog starts the lookup for pendingInfoItem; there are three
            // paths, for live streams, bundled assets and remote files.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    //  A stream. Skip fetching if this stream failed last time.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                fetchTrackInfo(item, info);
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                // Records this URI so the next request for the same stream skips
                                // the lookup.
                                lastBadHtml = item.uri;
                                fetchTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(item, callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        fetchTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                            fetchTrackInfo(item, info);
                        }

                        @Override
                        public void trackInfoNotAvailable(AudioItem audioItem) {
                            fetchTrackInfo(item, StreamStatus.empty());
                        }
                    };
                    if (item.isAsset()) {
                        final AssetManager assetManager = getAssets();
                        //  Read the info from the bundled asset file.
                        AssetInfoTask assetTask = new AssetInfoTask(item, callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is the playlist folder, a slash and the item URI; a
                            // null or empty folder uses the URI alone. For example, folder "radio"
                            // and URI "a.mp3" give "radio/a.mp3".
                            String fileName = folder == null || "".equals(folder) ? uri : folder + "/" + uri;
                            AssetFileDescriptor descriptor = assetManager.openFd(fileName);
                            assetTask.execute(descriptor);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(WAIT_DIALOG);
                                        fetchTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask remoteTask = new UrlMetadataTask(item, callback);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                //  Nothing to fetch, so just remove the wait dialog.
                handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     removeDialog(WAIT_DIALOG);
                                 }
                             }
                );
            }
        }
    }

    /**
     * The lookup is over: clears the task and item, so a state save no longer stores the item and
     * cancelling the wait dialog afterwards doesn't cancel a finished task.
     */
    void hideTrackInfoProgress() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The views show new track info from the top of the dialog's scroll view.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog kept from an earlier track, so the next showDialog creates it anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null URI counts as not different, so a stream without a URI never starts a lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    //  Shows the track info dialog for the given item and stream metadata.
    void fetchTrackInfo(final AudioItem item, final StreamStatus tmpInfo) {
        // The lookup state is cleared at once; the dialog work is posted to the main-thread
        // handler because this can run from a task callback.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the wait dialog goes first, then the fields are set and the
                    // scroll reset, and the flag is set before showDialog so onPrepareDialog fills
                    // the views.
                    removeDialog(WAIT_DIALOG);
                    setTrackInfo(item, tmpInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamStatus tmpInfo) {
        String shoutcast;
        // The comparison is by reference against StreamStatus.empty(), the value every failure path
        // passes. Those paths get the plain item title and an empty status block.
        if (tmpInfo != null && tmpInfo != StreamStatus.empty()) {
            final String LF = System.getProperty("line.separator");
            // With song metadata, the title is the item title, two line separators, and the
            // stream's song title; an empty song title leaves the item title alone.
            trackInfoTitle = tmpInfo.getSongTitle().length() > 0 ?
                    item.title + LF + LF + tmpInfo.getSongTitle() :
                    item.title;
            // A non-zero online value picks the online text; the block then lists current and
            // unique listeners, peak, maximum and bitrate, one line each.
            shoutcast = getString(tmpInfo.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    LF +
                    getString(R.string.metadata_current_listeners,
                            tmpInfo.currentListeners,
                            tmpInfo.uniqueListeners) +
                    LF +
                    getString(R.string.metadata_peak_listeners,
                            tmpInfo.peakListeners) +
                    LF +
                    getString(R.string.metadata_max_listeners,
                            tmpInfo.maxListeners) +
                    LF +
                    getString(R.string.metadata_bitrate,
                            tmpInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the sound kinds that requestSetSound used as request codes; an
            // empty result array means the prompt was cancelled.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //  Permission granted. Make the call.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            // Other request codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        //  Either way, the request is done, so clear our request variables.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaylistState();
        resumedFlag = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back, an expandable playlist is re-synced from the manager's status: EXPANDED
        // expands again, SAVED reloads with a one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio161579_PlaylistManager.getStatus((Context) this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved only when one exists; onCreate reads it to tell that a
        // lookup was still running.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // The key name must match the one read in onCreate exactly.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept but not written.
        if (showingTrackInfo && trackInfoView != null) {
            View t = trackInfoView.findViewById(R.id.scrollview);
            if (t != null) {
                trackInfoScrollY = t.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        //  Connect to the audio service if we're not already
        //  connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, CancelHandle, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has not left one in place; onStop unregisters
        // all three and nulls them, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes from the old service reference, if any, before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist not yet saved by the manager is saved before the screen stops.
        if (playlistExpandable && !Radio161579_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        // Unbinds even if only a bind was requested, since bindService already registered the
        // connection.
        if (serviceBound || bindRequested) {
            unbindService(CancelHandle);
            serviceBound = false;
            bindRequested = false;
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
        // Stopping the blinker and forcing the time view visible stops a paused blink from leaving
        // the time hidden; pending progress ticks are removed too.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Cached views are dropped so they are looked up again on return, and any refresh progress
        // is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.action.SAVE",
                null,
                this,
                Radio161579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio161579_playlist.json");
        //  Update this before we save it.
        Radio161579_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    //  Adopts the service's current track position into the given playlist
    //  and hands that playlist to the service.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist neither matches the current list nor is the same as
                // the new one, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than the one
                    // playing, the playing item is looked up in the new list, first as an item,
                    // then by URI. For example, the playing URI at position 5 of the new list
                    // gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists(String filename) {
        // Needs a bound cache service and a non-empty name; the path comes from the service.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void stopBlinking() {
        // Also restores visibility, so the time doesn't stay hidden if blinking stopped in its off
        // phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the reference.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state for each track in the playlist. The activity field must be set before execute, and
     * onPostExecute redraws the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio161579 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once before the loop, so one run uses a single snapshot of
                // download conditions.
                final boolean canDownload = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    final boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem current = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            String uriString = song.uri;
                            // When the service is on another playlist, current is an empty item,
                            // so no track counts as playing.
                            boolean isPlaying = song.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uriString)) {
                                //  This URI is in the cache's DB
                                CacheItem item = activity.audioCacheService.getCacheItem(uriString);
                                // An entry marked cached loses that flag when its file is gone.
                                if (item.available) {
                                    // A record marked available loses that mark when its file is
                                    // gone; a DOWNLOADED record without the mark gets it back if
                                    // the file exists, or is reset to NONE.
                                    if (!activity.cacheFileExists(item.fileName)) {
                                        //  Item is no longer cached. Remove
                                        //  invalid cache entry.
                                        activity.audioCacheService.setAvailable(uriString, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setAvailable(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // On Wi-Fi, queued downloadable tracks that are not live streams
                                // are started. A PLAYING or STREAMING record for a track that is
                                // not the one playing becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (song.isDownloadable() && !song.type.isLiveStream()) {
                                        activity.audioCacheService.download(song.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!onPlaylist || !isPlaying)) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state writes nothing.
                            if (onPlaylist && isPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uriString, newState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; tracks whose records already
                    // agree with disk are skipped without counting as changes.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            String uriString = song.uri;
                            if (activity.audioCacheService.isTracked(uriString)) {
                                //  This URI is in the cache's DB
                                CacheItem item = activity.audioCacheService.getCacheItem(uriString);
                                if (item.available) {
                                    if (activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uriString, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setAvailable(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only if the task was not cancelled, something changed, and the view
            // still exists.
            if (!(isCancelled()) && ((Boolean) result).booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Both ringtone results arrive here and are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //  Nothing to do.
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
                //  Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean show = false;
                // Decided before the playlist is replaced: the service takes the loaded list only
                // if it had none or had the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    show = true;
                }
                // The current repeat mode and the stored shuffle mode are carried onto the loaded
                // playlist.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                //  Fetch the playlist from the manager.
                Playlist loaded = Radio161579_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    syncWithService(loaded);
                    // The manager's playlist is synced, then takes the screen's current shuffle
                    // and repeat modes before it is shown.
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    refreshPlaylistView();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (show) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A service paused on this list makes the time blink again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, except that the expanded list is not saved here and
                // refresh progress ends.
                boolean show = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    show = true;
                }
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                //  Fetch the playlist from the manager.
                Playlist loaded = Radio161579_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    syncWithService(loaded);
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    refreshPlaylistView();
                    if (show) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio161579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action, ending the refresh progress. PLAYLIST_SAVED broadcasts are ignored.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //  Ignore requests not related to this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the pause button at once and resets the time, so the
                        // controls react before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        //  Stopped. Clear the track title, unless it was used
                        //  as a status message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the seek bar when one is cached and the time text
                // either way.
                if (seekBar != null) {
                    //  Update UI with progress
                    int playPos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPos);
                    setCurrentTimeText(TimeFormatter.format(playPos));
                } else {
                    int playPos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(playPos));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; while stopped a real title is blanked,
                // following the same rule as the Stopped state.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    //  Stopped. Clear the track title, unless it was used
                    //  as a status message.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title view; TRACK_CHANGED broadcasts are
                // ignored.
                String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    //  Display this error message in the track title box.
                    setTrackTitle(message);
                }
            }

        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the service and reposts itself every 1000 ms only while
            // playing, so the loop ends on its own once playback stops. A position of -1 shows
            // "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        //  Repeat every second while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the tick is posted on the time view, which
                        // refreshPlaybackUi also uses to start it.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private int rotation = -1;

    //  Blinks the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time view between visible and invisible while paused.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * The connection to AudioService; the binder holds a reference to the service object, which
     * this screen uses directly.
     */
    private ServiceConnection CancelHandle =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service) {
                    //  This is a local binding with access to the
                    //  service instance itself.
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    refreshPlaybackUi();
                    // A service already paused on this playlist makes the time blink at once.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // If the service holds a non-empty playlist that is the same as this one,
                        // the screen adopts the service's object, so both share one instance. An
                        // empty service playlist is given this screen's list instead.
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            //  Service has nothing in its playlist, so give it ours.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        // A pending auto-play track plays only when the service is stopped, or
                        // paused on another list; it is then used up. Without a track, a pending
                        // auto-play starts track 0.
                        if (autoPlayTrack >= 0) {
                            if (audioService.isStopped()
                                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                // Only the bound flag is cleared; the service reference is kept.
                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    //  This should only be called when the service
                    //  unexpectedly stops running.
                    serviceBound = false;
                }

            };

    /**
     * Connection to the cache service: once connected it selects "audio_cache.dat" and then merges
     * and deletes "Radio161579_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Radio161579_cache.dat");
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    //  This should only be called when the service
                    //  unexpectedly stops running.
                    cacheBound = false;
                    cacheServiceHolder = null;
                }

            };

}

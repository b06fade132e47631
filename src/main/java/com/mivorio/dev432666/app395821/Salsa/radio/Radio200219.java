/*
 * Drives a radio playlist screen: it shows the tracks in a list, binds to AudioService for
 * playback, and keeps the play, pause and stop buttons, title and elapsed time in step with local
 * broadcasts from that service. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded and expanded by Radio200219_PlaylistManager, whose broadcasts replace
 * the shown playlist and hand it to the service. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the two must stay paired.
 * Setting a ringtone passes through a write-settings check, a storage permission request and then
 * SetRingtoneService. Track info first shows a progress dialog (id 3) that starts a lookup task,
 * and then shows the info dialog (id 2) filled from the shared trackInfo fields.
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
import android.content.res.Resources;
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

/**
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList. Most of its state is read and written by the
 * lifecycle methods, the service connections and the broadcast receivers, all on the main thread,
 * with CacheRefreshTask reading its fields from a background thread.
 */
public class Radio200219 extends MivorioActivity
        implements View.OnClickListener , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with the default station id; the share paths use it to
     * name the station when no track text can be built.
     */
    int stationId = -1;

    /**
     * Ringtone request kept across the permission dialog and the write-settings screen: 1 is
     * ringtone, 2 notification sound and 3 alarm sound, matching the context-menu group ids. It
     * goes back to -1 when the flow ends, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for permission, or -1 when no request is in progress;
     * always set and cleared together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast created on first use by showToast and then reused, with its text replaced on
     * each call.
     */
    private Toast toast = null;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColor, which onCreate calls with -1, so this starting value only
     * lasts until the first theme lookup.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The three receivers are non-null only between onStart and onStop; null means "not
     * registered", which keeps onStart from registering twice and onStop from unregistering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only reach receivers inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; most methods check it
     * for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True from the bindService call in onStart or playTrack until onStop; together with
     * serviceBound it keeps onStart from binding a second time while a bind is in flight.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Tracks the cache service connection; cacheService stays null until cacheConnection connects.
     */
    private boolean cacheBound = false;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the values here only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Visibility the blink tick applies next; the tick flips it after each use, so the time view
     * alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; the track-info
     * callbacks use it to touch dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the started state.
     */
    private Radio200219.CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; it stays null until
     * that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Keys for the saved instance state; onSaveInstanceState writes each of them and onCreate
     * reads them back.
     */
    private final static String TRACK_INFO_SI_LAST_BAD_HTML = "LastBad7Html";
    private final static String TRACK_INFO_SI_TRACK = "GettingTrackInfo";
    private final static String TRACK_INFO_SI_SHOWING = "ShowingTrackInfo";
    private final static String TRACK_INFO_SI_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_SI_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_SI_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_SI_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SI_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_SI_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SI_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    private static final String SI_STATUS_TEXT = "StatusText";

    /**
     * Scroll offset of the track-info scroll view, saved only while the dialog is showing and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; fillTrackInfo sets them, and onPrepareDialog hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null only while a lookup is pending, and it is
     * saved in the instance state so a lookup can be resumed after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; marked volatile so a value written on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by Radio200219_PlaylistManager (loaded, expanded and saved
     * to a file) rather than built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0 if the service is free;
     * onCreate sets it false.
     */
    private boolean needsPlaylistLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps the refresh item, which happens only when
     * refreshPending is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should show once the menu item exists; it is saved in the
     * instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps a refresh item; it is set when the playlist is expandable.
     */
    private boolean refreshPending;
    /**
     * True while the track-info dialog is open; OK and cancel clear it, and it decides whether the
     * scroll position is saved.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; the service connection may replace it with the service's own
     * instance when both are the same playlist.
     */
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Index requested through the "AutoPlayTrack" intent extra on a fresh start, or -1; it is
     * consumed once by refreshList or by the service connection.
     */
    private int autoPlayTrack = -1;

    private CacheLoader cacheHandle;

    /**
     * seekBar and titleView are nulled in onStop, so the next use looks them up again with
     * findViewById.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Last text given to setTitleText; it is saved and restored so the title survives recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Ticks once per second while the service is playing: it reads the position, shows it
     * formatted (or "0:00" when the position is -1) and posts itself again. It posts through the
     * seek bar when one is cached, otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // With no service nothing is shown and nothing is reposted, so the tick loop ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing ends the loop when playback pauses or stops;
                    // refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // timeView, which setTimeText has just looked up.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the text to share. For example, title "Song" with no album, artist "Artist" and genre
     * "Genre" gives "Song (Artist, Genre)", followed by a space and the uri when the item has a
     * shareable uri. Without a title only the uri is used. The result is wrapped in
     * listening_to, or empty when there is no text, as for a null item.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                if (hasAlbum || hasArtist || hasGenre) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasGenre) {
                                text += ", " + genre;
                            }
                        } else if (hasGenre) {
                            text += genre;
                        }
                    }
                    text += ")";
                }

                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                desc = text;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone kinds that requestRingtone passes to
     * requestPermissions, so a grant resumes setRingtone for the pending track with the matching
     * RingtoneManager type. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                }
                break;
            case 2:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                }
                break;
            case 3:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                }
                break;
            // Codes this activity did not issue go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; for example, with lastBadHtml
     * null any non-null uri counts as new. onPrepareDialog uses it to choose between fetching
     * stream metadata and showing an empty status.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * A swatch of -1 means no colour was found, so the controls keep their background; the theme
     * colours are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int oldColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(oldColor);
    }

    /**
     * With oldColor -1 the text colour is read from the toolbar theme; if that theme has no style,
     * themeColor keeps its previous value. Any other value is used directly. The result tints the
     * play, pause and stop buttons and colours the title and time text.
     */
    private void applyThemeColor(int oldColor) {
        if (oldColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {

                Context theme = ThemeUtils.getThemedContext(this, styleId);
                oldColor = themeColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            themeColor = oldColor;
        }

        // Falls back to the text colour when no toolbar theme style is set; otherwise the theme's
        // accent colour is used, with themeColor as the default.
        accentColor = themeColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, styleId);
            accentColor = ThemeUtils.getAccentColor(theme, themeColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio200219_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout; audio_main holds the controls stub, the
        // recycler view and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then either builds the playlist at once or asks
     * the playlist manager for it, and finally applies the theme colours. The playlist and the
     * service may arrive in either order, so both refreshList and the service connection handle
     * auto-play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio200219_activity_title);

        // The stub is filled with the radio controls layout; setting the inflated id to NO_ID lets
        // the inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as its click listener only if the inflated layout
        // contains it; onClick tells them apart by view id.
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

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station is used only when no station id has been set.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // Becomes true when a track-info item survives recreation; together with showingTrackInfo
        // it makes the playlist load skip the age limit.
        boolean haveValues = false;
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState;
            boolean b = state.getBoolean(TRACK_INFO_SI_SHOWING);
            showingTrackInfo = b;
            lastBadHtml = state.getString(TRACK_INFO_SI_LAST_BAD_HTML);
            trackInfoItem = state.getParcelable(TRACK_INFO_SI_TRACK);
            if (trackInfoItem != null) {
                haveValues = true;
            }
            trackInfoTitle = state.getString(TRACK_INFO_SI_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_SI_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_SI_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_SI_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SI_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_SI_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SI_SCROLL_Y, 0);

            // The restored status text is shown at once, before the service reconnects.
            statusText = state.getString(SI_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = state.getBoolean(START_PROGRESS_WHEN_READY);
            refreshPending = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistLoad = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 0 when track-info state is being restored and one day (86,400,000 ms)
        // otherwise. A plain playlist is built synchronously from the four resource arrays.
        if (!Radio200219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio200219_track_types,
                    R.array.Radio200219_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                boolean hasState = showingTrackInfo || haveValues;
                loadPlaylist(hasState ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The name and id set here match those in expandPlaylist, so playlists built by
                // either path carry the same identity; shuffle comes from the saved preference and
                // repeat starts OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio200219/radio_playlist_395821_432666_200219";
                Playlist.PlaylistExpander doIt = builder.addTracks(this,
                        R.array.Radio200219_track_files,
                        R.array.Radio200219_track_titles,
                        R.array.Radio200219_track_descriptions,
                        R.array.Radio200219_track_types);
                doIt.source = Playlist.PlaylistSource.AUTOMATIC;
                doIt.shuffleMode = currentShuffleMode();
                doIt.repeatMode = Playlist.RepeatMode.OFF;
                doIt.id = this.getClass().getName();
                playlist = doIt.build();

                // Attaches the new playlist to the list and may start auto-play if the service is
                // already bound.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio200219_track_types,
                        R.array.Radio200219_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio200219_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remembers the current screen rotation.
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Share is either pinned as an action with its icon or removed. Refresh is kept only while
     * refreshPending is true; the kept item is stored so progress can be shown on it, and progress
     * that was requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Binds to AudioService with the START action and player type 3, then registers receivers for
     * playback, ringtone and playlist-manager broadcasts. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is in flight or already done, so each onStart/onStop pair binds
        // once.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers every playback broadcast AudioServiceReceiver handles: state, now-playing text,
        // position, track change and error.
        if (audioReceiver == null) {
            IntentFilter modelFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            modelFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, modelFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter modelFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            modelFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, modelFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter modelFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            modelFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.ERROR");
            modelFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, modelFilter);
            }
        }
        // Runs with whatever service reference is still held from an earlier bind; it does nothing
        // until a service is present and holds this playlist.
        refreshPlaybackUi();
    }

    /**
     * Puts the current playlist in the manager's static holder and then sends the SAVE request
     * with the fixed file name that loadPlaylist and expandPlaylist also use.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.action.SAVE",
                null, this, Radio200219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio200219_playlist.json");
        Radio200219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds, unregisters all three receivers and stops the refresh animation,
     * the blink and the progress ticks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio200219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Both flags are reset so the next onStart binds again; audioService itself keeps its
        // reference until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // Dropping the cached views makes later updates look them up again after the activity
        // restarts.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlink();
        // Removing the pending tick ends the once-per-second progress loop.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Pause replaces play only when the caller reports playing and the service holds this
     * activity's playlist; for example, while another playlist plays, play stays visible. Buttons
     * missing from the layout are skipped.
     */
    private void updatePlayButtons(boolean fromPlayState) {
        boolean usePause = fromPlayState && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Updates the controls only when the service holds this playlist. The title is taken from the
     * service only when titleView is not cached yet, as after onStop or playTrack. The time shows
     * the current position, and the tick loop restarts while playing.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setTimeText(text);
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps at most one pending tick, however often this
                    // runs.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the seek bar, if present, and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Toggles the time display on each tick so it blinks while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // Shows the view when the flag is true and hides it when false, then flips the
                // flag for the next tick.
                timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Leaves the time visible, so a stop in mid-blink never leaves it hidden; nothing happens
     * until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there;
     * from M it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Both buttons use the same listener, which switches on the button id; the cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending ringtone request, then asks the user; OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the flow. Cancel
     * or dismissal clears the request.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                Radio200219.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * For request code 50, a granted write permission resumes the stored request through
     * requestRingtone, which then checks the storage permission; without the grant the request is
     * dropped. Every result is passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE;
     * for example, a device with PHONE_TYPE_NONE gives false, which hides the ringtone entry and
     * blocks setting a ringtone.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * For starting an item as a ringtone, notification sound, or alarm sound
     */
    private void requestRingtone(final int ringtone, final int trackIndex) {
        permissionRequestCode = ringtone;
        pendingTrackIndex = trackIndex;
        // The storage permission must be granted before the file can be written. When a rationale
        // is due, the dialog requests it with permissionRequestCode as the request code, so the
        // answer reaches onRequestPermissionsResult under the same 1, 2 or 3.
        int accessCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (accessCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio200219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtone);
            }
        } else {
            // With the permission already held, codes 1, 2 and 3 map straight to the
            // RingtoneManager types; any other code does nothing, and the pending state is cleared
            // in every case.
            switch (ringtone) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Use SetRingtoneService to start an item as a ringtone, notification sound, or alarm sound
     * @param trackIndex index of the item to use
     * @param ringtoneType the type of sound (ringtone, notification, alarm)
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String media = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the toast names the kind of sound that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(media)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which shows the "could not get selected
                // item" error.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused, since the message reports that a stream cannot be
                    // set as this kind of sound.
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed without one.
                        if (hasCellular()
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            // The service receives the item, the playlist folder and the type; its
                            // result is broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String itemType = getRingtoneLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, itemType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String itemType = getRingtoneLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, itemType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The PLAYLIST_MODE preference wins; without it the local playlist's mode is used, then the
     * service's, and SEQUENTIAL last. An unknown saved name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    /**
     * Repeat mode comes only from the local playlist and is OFF when there is none.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index (0
     * without a playlist); pause and stop only send the matching service actions. Previous and
     * next let the service move when it holds this playlist, otherwise they move the local cursor
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
        }
    }

    /**
     * Items left unhandled here are passed to the base class, whose answer is returned; items
     * handled here return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            // Share text comes from the service's now-playing text, excluding the "no track"
            // placeholder, plus the current item's uri when it can be shared. Without a service
            // track the playlist's current item is described, and as a last resort the station
            // name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, s);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // Both shuffle items change the mode silently and still report not handled, so the
            // base class also sees the selection.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // The repeat items act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            // Saves the list position first, since the expanded playlist replaces the adapter's
            // data and refreshList scrolls back to the saved row.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, then commits it
     * synchronously to PLAYLIST_MODE, which currentShuffleMode reads first. A null message, as
     * from the menu items, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and to this playlist, then commits it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reusing one Toast means a new message replaces the text of the one already created rather
     * than building another.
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
     * Cancels any pending track-info lookup before the activity goes away and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and playback state each time the screen loses focus.
        savePosition();
        retaining = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.action.LOAD",
                null, this, Radio200219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio200219_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty playlist with the same name, id and modes in the manager's holder, then
     * requests an expansion from the four resource arrays with saving afterwards. The refresh
     * progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio200219_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio200219/radio_playlist_395821_432666_200219";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio200219_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio200219_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio200219_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio200219_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio200219_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio200219_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The track-info item is written only when a lookup is pending; the other values are
        // always written.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_SI_TRACK, trackInfoItem);
        }
        outState.putString(TRACK_INFO_SI_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SI_SHOWING, showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SI_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_SI_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_SI_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_SI_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_SI_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_SI_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SI_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being retained across a configuration change; onPause
        // clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For an expandable playlist, resets the ad manager and reconciles with the manager's status:
     * EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status sends
     * no request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio200219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so a different
     * playlist playing elsewhere never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // The state name is turned into a PlaybackState with valueOf, so a missing or unknown
            // name throws. Stopped resets the controls, Preparing shows the new title from zero,
            // Playing restarts the ticks, and Paused starts the blink.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0; the seek bar moves only if it is
                    // cached.
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the "no track" placeholder; real text that arrives
                // while the service is stopped is blanked unless the placeholder is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Replaces the shown playlist when the manager reports a load or an expansion, starts an
     * expansion when no saved file could be loaded, and stops the refresh progress when an
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service should take the new list
                // when it has no playlist or its playlist matches the one being replaced.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from the old playlist and the preferences first, so the
                // loaded list inherits the user's current settings.
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Radio200219_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Lets the service carry its current track over to the new list before this
                    // screen switches to it.
                    syncPlaylist(newList);
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    // The loaded playlist is saved again straight away with the carried-over
                    // modes.
                    savePlaylistToFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track of this playlist shows the blinking time at once.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a load, without saving, since the expand request
                // already asked the manager to save afterwards.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Radio200219_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    syncPlaylist(newList);
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status name must be a PlaylistStatus constant, otherwise valueOf throws;
                    // only ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    /**
     * When the service already holds the old playlist, the new list simply replaces it. When it
     * holds an equivalent of the new list, the current track is carried over. When it holds an
     * unrelated playlist, the method returns and leaves the service alone. A service without a
     * playlist just receives the new list.
     */
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentServiceList = audioService.getPlaylist();
            if (currentServiceList != null) {
                Playlist.ensureInitialized();
                if (currentServiceList.isSameAs(playlist)) {
                    // The current service playlist is the one we were using.
                } else if (currentServiceList.isSameAs(newList)) {
                    // Copy the current track position from the service playlist to the new one.
                    int index = currentServiceList.getCurrentIndex();
                    // The service's index is kept only if its item is still the playing item;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. For example, index 4 holding a different item while the playing
                    // item sits at 2 in the new list gives 2.
                    if (index == -1
                            || !AudioItem.areSame(currentServiceList.getItem(index),
                                                audioService.getCurrentItem())) {
                        // Find current playing track in new playlist
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                    }
                    // A search that finds nothing leaves -1, and the new list keeps its own index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // Copies the service's playback state so savePosition stores the correct state for
                // the new list.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * scrolls to the row saved by savePosition. With a service bound it may start auto-play or the
     * first track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio200219);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (newAdapter != null) {
                newAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The auto-play track starts only when the service is stopped, or paused on another
            // playlist, so a paused track of this playlist is not replaced; the request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlaylistLoad) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsPlaylistLoad = false;
        }
    }

    /**
     * Sets the playlist cursor, then sends the play action with the index only if the adapter
     * returns an item there. titleView is cleared so refreshPlaybackUi reads the title from the
     * service again; without a bound service the play intent also binds.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences that store the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, and setRingtone only passes those three.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelResource = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResource);
    }

    private static String getEventName() {
        // Lower-cases "Radio", giving "radio_event".
        return "" + "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an adapter reporting no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id holds the row position, which
     * onContextItemSelected uses as the playlist index. The track-info entry is added only for an
     * existing item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellular()) {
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

    /**
     * Switches on the group id and uses the item id as the playlist index; items with id -1 and
     * unknown groups go to the base class. Group 6 shows track info, 1 to 3 set sounds, 4 shares,
     * and 11 to 19 control downloads, cached files and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        int groupId = item.getGroupId();
        Intent shareIntent = null;
        switch (groupId) {
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(i);
                    if (trackItem != null) {
                        if (!trackItem.type.isLiveStream()) {
                            trackInfoItem = trackItem;
                            // Showing the progress dialog makes onPrepareDialog start the lookup
                            // that fits the item's type.
                            showDialog(3);
                        } else {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // The group id doubles as the pending request code 1, 2 or 3; write-settings
                    // access is checked first and the storage permission next.
                    if (canWriteSettings()) {
                        requestRingtone(groupId, i);
                    } else {
                        requestWriteSettings(1, i);
                    }
                } else {
                    handled = false;
                }
                break;
            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(groupId, i);
                    } else {
                        requestWriteSettings(2, i);
                    }
                } else {
                    handled = false;
                }
                break;
            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(groupId, i);
                    } else {
                        requestWriteSettings(3, i);
                    }
                } else {
                    handled = false;
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(i);
                        if (shareItem != null) {
                            // Falls back to naming the station when the item gives no text to
                            // share.
                            String shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                } else {
                    handled = false;
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(i);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Two separate ids keep the auto-play and load pending intents from
                        // matching each other or earlier ones, since PendingIntents with different
                        // request codes are distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        // This play intent is wrapped in a PendingIntent for the cache service to
                        // fire after the download; it carries the index, player type, playlist id,
                        // manager prefix, optional title and a pending intent that reloads the
                        // playlist file.
                        Intent autoPlay = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlay.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", i);
                        autoPlay.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlay.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        String prefix = Radio200219_PlaylistManager.getActionPrefix();
                        autoPlay.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if (title != null && !title.isEmpty()) {
                            autoPlay.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                        }

                        Intent loadService;

                        final String filename = "Radio200219_playlist.json";
                        loadService = Radio200219_PlaylistManager.createLoadIntent(this, filename);

                        autoPlay.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadService, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // request with auto-play and the pending play intent is sent.
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadService =
                                        new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        item1.uri);
                                downloadService.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadService);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // Leaves the switch without the analytics calls; the method still
                            // returns true.
                            break;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(i);
                    // Downloads without auto-play, and only for downloadable items that are not
                    // live streams.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri);
                        } else {
                            Intent saveService =
                                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            saveService.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    item1.uri);
                            saveService.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(saveService);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(i);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(i);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent deleteService =
                                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteService.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    item1.uri);
                            startService(deleteService);
                        }
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track of this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stops playback when the row is the current track, then sets its stored cache
            // progress to 0; for any other row the progress is reset only if the cache service is
            // bound. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean didSomething = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(i), 0);
                        }
                        didSomething = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(i), 0);
                            didSomething = true;
                        }
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                handled = false;
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the playback
     * state, returning a Boolean that tells whether any record changed; onPostExecute redraws the
     * list then. owner must be set before execute, since every step reads the activity through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio200219 owner;
        @Override
        protected final void onCancelled() { }
        @Override
        protected final Object doInBackground(Object[] params) {
            int size;
            int i;
            AudioItem item;
            String uri;
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Queued downloads start only while Wi-Fi is connected.
                boolean download = NetworkState.isWifiConnected();
                if (owner.audioService != null) {
                    boolean currentPlaylist
                            = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem
                            = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    size = owner.playlist.size();
                    for (i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean sameItem = (item.isSameAs(currentItem));
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // A file counts as cached only while
                                    // the file exists; otherwise the item is marked unavailable.
                                    boolean cached = owner.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        owner.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = owner.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        owner.cacheService.setAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable items that are not live streams are started;
                                // PLAYING or STREAMING marks on anything but the service's current
                                // item of this playlist become STOPPED.
                                if (download && state == CacheItem.CacheState.QUEUED ) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !sameItem)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when stopped.
                            if (currentPlaylist) {
                                if (sameItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file existence is checked; the continue statements
                    // skip rows that need no change, so changed is set only when a record was
                    // updated.
                    size = owner.playlist.size();
                    for (i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean cached = owner.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        owner.cacheService.setAvailable(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = owner.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        owner.cacheService.setAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Nothing is redrawn after a cancel or when no record changed.
            boolean changed = ((Boolean) o).booleanValue();
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once so it is neither saved nor cancelled again, then on the
     * main thread removes the progress dialog, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem track, final StreamStatus metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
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

    /**
     * Resolves a cached file name through the cache service and checks that the file exists;
     * without a service, or for a null or empty name, the answer is false.
     */
    private boolean isCachedFile(String filePath) {
        if (cacheService != null) {
            if (filePath != null && filePath.length() > 0) {
                String fullPath = cacheService.getFilePath(filePath);
                return new File(fullPath).exists();
            }
        }
        return false;
    }

    /**
     * Without metadata, or when given the shared StreamStatus.empty() instance, the title is the
     * item title and there is no status block. With metadata and a non-empty song title, item
     * title "A" and song title "B" give "A", two line separators, then "B".
     */
    private void fillTrackInfo(AudioItem item, StreamStatus metadata) {
        String shoutcast;
        if (metadata == null || metadata == StreamStatus.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            int descLength = metadata.getSongTitle().length();
            if (descLength > 0) {
                trackInfoTitle = item.title
                        + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Status block of five lines: online or offline, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            String status = getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            shoutcast = status + newLine
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; every section is hidden
     * when its text is null or empty, and the title falls back to a "no title" string. Preparing
     * dialog 3 starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // We'll get 0 if scrolling wasn't saved from onSaveInstance() above.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has handled the new
                                // text; trackInfoScrollY is 0 unless a saved offset was restored.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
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
                break;
            }
            // Live streams whose uri differs from lastBadHtml get a metadata fetch, and any other
            // stream shows empty status at once. Non-stream items are read from the asset file or
            // the url. A null item posts an error runnable.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio200219MetadataListener listener =
                                    new Radio200219MetadataListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio200219TrackInfoCallback listener =
                                new Radio200219TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder is prefixed to the asset path; for example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio200219EmptyTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio200219TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Dialog 2 uses the inflated track-info view, and OK or cancel marks it as no longer showing.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Removing the dialog discards the managed instance, so the next
                                // showDialog(3) builds a new one before onPrepareDialog starts a
                                // lookup.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the service from the binder, then updates the controls and starts the blink for a
     * paused track of this playlist. It then reconciles playlists and handles auto-play in case
     * the playlist arrived before the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one, with auto-play
                // off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean same = playlist.isSameAs(audioServicePlaylist);
                    if (same) {
                        // Adopting the service's instance makes this screen and the service share
                        // one cursor, so the list shows the track the service moves to.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Same rule as in refreshList: the auto-play track starts only when the service is
                // stopped or paused on another playlist, and both pending requests are cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistLoad = false;
                } else if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache record file and then merges in the records from this
            // activity's own file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio200219_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Stores the first fully visible row (0 when none is) together with the playlist's player
     * state and current index in the activity-private preferences; refreshList scrolls back to
     * that row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText even when the title view is missing, so it can be saved and
     * restored.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily; a layout without it ignores the text.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    // Shows refresh progress now, or remembers to do so once the menu item exists
    private void updateRefreshItem() {
        boolean saveProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            saveProgress = false;
        }
        progressPending = saveProgress;
    }

    /**
     * Clearing progressPending keeps a later onCreateOptionsMenu from starting the progress again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
}

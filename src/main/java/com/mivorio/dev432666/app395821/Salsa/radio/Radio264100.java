/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is built at once from resource arrays or, when expandable, loaded or expanded in the
 * background by Radio264100_PlaylistManager. PlaylistManagerReceiver turns that manager's
 * broadcasts into a new playlist, which syncServicePlaylist shares with the service. The binding
 * and the three receivers live only from onStart to onStop, so service-dependent code checks
 * audioService and isPlayingCurrentPlaylist. Row context menus offer track info, fetched by
 * background tasks behind a progress dialog, and sharing. They also set sounds, behind permission
 * steps that carry pendingType and pendingTrack.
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
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the player buttons wired up in onCreate, and the two
 * PlaylistAdapter listener interfaces. refreshPlaylistAdapter passes this activity into the
 * adapter it creates, so row taps arrive at onItemClick and row context menus are built by
 * onCreateItemContextMenu.
 */
public class Radio264100 extends com.mivorio.dev432666.app395821.Salsa.radio.MivorioActivity
        implements View.OnClickListener, com.mivorio.dev432666.app395821.Salsa.radio.PlaylistAdapter.ItemClickListener,
        com.mivorio.dev432666.app395821.Salsa.radio.PlaylistAdapter.ContextMenuListener {

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Static, so one ParentChecker is shared by every instance of this activity; isParentReachable
     * is its only user here and asks it with the key "material".
     */
    private static com.mivorio.dev432666.app395821.Salsa.radio.MivorioActivity.ParentChecker mivorioHelper = new com.mivorio.dev432666.app395821.Salsa.radio.MivorioActivity.ParentChecker();
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private com.mivorio.dev432666.app395821.Salsa.radio.AudioService audioService;
    private com.mivorio.dev432666.app395821.Salsa.radio.Playlist playlist;
    /**
     * playerColor tints the play, pause and stop buttons and colors the title and time text. It
     * keeps this starting value whenever applyToolbarColors is given -1 and no toolbar theme
     * resolves. toolbarColor holds the last swatch color painted behind the music controls.
     */
    private int toolbarColor, playerColor = -0x20000001;
    /**
     * True while the track info dialog is meant to be visible: set by showTrackInfo, cleared by
     * that dialog's OK button or by cancelling it. It is saved across recreation, and a restored
     * true value makes onCreate request the playlist with a maximum age of zero whenever it loads
     * one.
     */
    boolean showingTrackInfo;

    private static boolean initialized = true;
    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * refreshNeeded decides whether the options menu keeps its refresh item. playlistExpandable
     * records whether the playlist comes from the manager, which decides whether onStop saves it
     * and whether onRestart reloads or expands it.
     */
    private boolean retainingInstance, refreshNeeded, playlistExpandable;
    /**
     * Records a refresh animation requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and startRefreshAnimation
     * or stopRefreshAnimation clear the flag.
     */
    private boolean progressWhenReady;
    private android.view.MenuItem refreshMenuItem;
    /**
     * Mirrors the text last passed to setTitleText, even when no title view is found. This lets
     * onSaveInstanceState keep it and lets the audio receiver compare it with the no_track string.
     */
    private String statusText;
    private android.widget.TextView titleView, timeView;
    private android.widget.SeekBar progressBar;
    /**
     * The sound type and playlist row of a ringtone, notification or alarm request that waits on
     * the write-settings screen or the storage permission prompt. A value of -1 in either means no
     * request is waiting, and each end of the flow resets both.
     */
    private int pendingType = -1, pendingTrack = -1;
    /**
     * Stays -1 until onCreate fills in StationNames' default id; the station name is the share
     * text of last resort.
     */
    int stationId = -1;
    private com.mivorio.dev432666.app395821.Salsa.radio.PlayerType playerType = com.mivorio.dev432666.app395821.Salsa.radio.PlayerType.STREAM;
    private android.widget.Toast toast = null;
    private android.widget.ImageButton playButton, pauseButton, stopButton;
    private int accentColor = -0x20000001;
    /**
     * Filled by fillTrackInfo or finishTrackInfoRequest and shown by onPrepareDialog for the track
     * info dialog. They are saved and restored with the instance state, so the dialog shows the
     * same text after recreation. trackInfoScrollY is the dialog's scroll offset, reset to zero
     * for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private android.view.View trackInfoView;
    /**
     * The running lookup, set in onPrepareDialog for the progress dialog. It is cleared when a
     * result is shown, when the progress dialog is cancelled, or in onDestroy.
     * pendingTrackInfoItem is the row whose info is wanted; it is saved with the instance state
     * while non-null.
     */
    com.mivorio.dev432666.app395821.Salsa.radio.TrackInfoTask trackInfoTask;
    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem pendingTrackInfoItem;
    /**
     * Read by isNewHtml: a live stream whose uri equals this value gets an empty status instead of
     * a metadata fetch. Kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter, whichever first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * The four allowed flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. serviceBinding is true from the bindService call until
     * onStop. serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean resumeFromStart, ringtoneAllowed = false, notificationAllowed = false,
            alarmAllowed = false, shareAllowed = true, showShareAction = true, serviceBinding = false, serviceBound = false;
    /**
     * Visibility the blinker gives the time view on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * audioCacheService is set only when cacheConnection connects. While it is null, the cache
     * actions fall back to starting AudioCacheService with an intent, or do nothing. cacheSyncTask
     * is cancelled and dropped in onStop.
     */
    private com.mivorio.dev432666.app395821.Salsa.radio.CacheLoader cacheLoader;
    private com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    @Override
    public String getParentClassNamesArray()[]
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264100_activity_title);
    }

    /**
     * Lower-cases the fixed type name and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed answers that select the player's features. isCachingEnabled's false is what
     * onServiceConnected passes to AudioService.setAutoPlay when it shares a playlist with the
     * service.
     */
    private static boolean showsSeekBar()
    {
        return false;
    }

    private static boolean showsElapsedTime()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Repeat mode given to a loaded or expanded playlist when the current playlist is null or has
     * no repeat mode.
     */
    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        return Playlist.RepeatMode.OFF;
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

    /**
     * Called with the toolbar's swatch and button colors. A swatch of -1 leaves the music
     * controls' background as it is; any other value becomes toolbarColor and is painted behind
     * them. The button color then goes to applyToolbarColors, where -1 means falling back to the
     * toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int buttonColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            android.widget.LinearLayout ll = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(buttonColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player controls and list, restores saved UI state, then picks how the playlist
     * arrives. If the manager is not already loading, an expandable playlist is loaded from its
     * file in the background, while a fixed one is built at once from resource arrays. If the
     * manager is busy, only the flags are set, and a running expansion starts the refresh
     * animation, deferred until the menu exists. Toolbar colors are applied last, from the theme.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264100_activity_title);
        // The stub is switched to the radio controls layout before inflating. NO_ID as the
        // inflated id keeps whatever id the root of that layout already has instead of giving it
        // the stub's id. If inflating yields no view, the stub is hidden.
        android.view.ViewStub musicControls = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(com.mivorio.dev432666.app395821.Salsa.radio.R.layout.radio_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            android.view.View v = musicControls.inflate();
            if (v == null) musicControls.setVisibility(android.view.View.GONE);
        }
        // Buttons are looked up only if not yet set and wired only if found, so a layout lacking
        // one of them still inflates and runs.
        if (playButton == null)
        {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // several later methods.
        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = com.mivorio.dev432666.app395821.Salsa.radio.StationNames.getDefaultStationId(this);
        }

        // Becomes true when a track info lookup was in progress at recreation; together with
        // showingTrackInfo it selects the zero maximum age below.
        boolean readyToLoadPlaylist = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones onSaveInstanceState writes, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                readyToLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            // Flags for the refresh menu item: whether its animation should start once the menu
            // exists, whether the item is kept, and whether the playlist is managed.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        android.content.Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not auto-play the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;
        // Branches on whether Radio264100_PlaylistManager is already loading this playlist, for
        // instance when the activity is recreated during a load.
        if (!com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.isLoading(this))
        {
            playlistExpandable = com.mivorio.dev432666.app395821.Salsa.radio.Playlist.isExpandable(this, R.array.Radio264100_track_types, R.array.Radio264100_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, 24 hours, unless track info is on screen or
                // being fetched, in which case it is 0. Example: showingTrackInfo false and no
                // pending item give 86400000.
                loadPlaylist(!showingTrackInfo && !readyToLoadPlaylist ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist: the four resource arrays (files, titles, descriptions, types)
                // become tracks. They get the saved shuffle mode, repeat off and the class name as
                // id, then are shown without any background work.
                com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistExpander pl =
                        new com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistExpander(this);
                pl.name = "Radio264100/radio_playlist_395821_432666_264100";
                com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistExpander loaded =
                        pl.addTracks(this, R.array.Radio264100_track_files, R.array.Radio264100_track_titles,
                        R.array.Radio264100_track_descriptions, R.array.Radio264100_track_types);
                loaded.source = com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is busy, so no new request is sent; on a fresh start the flags are
            // computed here because no saved state supplied them.
            if (savedInstanceState == null)
            {
                playlistExpandable = com.mivorio.dev432666.app395821.Salsa.radio.Playlist.isExpandable(this,
                        R.array.Radio264100_track_types, R.array.Radio264100_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.isExpanding(this))
            {
                // Runs before the options menu is built, so startRefreshAnimation only sets
                // progressWhenReady and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        com.mivorio.dev432666.app395821.Salsa.radio.AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in lastRotation.
        android.view.Display display = ((android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors use the toolbar theme's colors until onToolbarSwatchReady
        // supplies others.
        applyToolbarColors(-1);
    }

    /**
     * Picks the player color and tints the controls. With -1, the toolbar theme's text color is
     * used if the theme attribute resolves; otherwise playerColor keeps its last value. Any other
     * value becomes playerColor directly. accentColor starts equal to playerColor and is replaced
     * by the theme's accent when the theme resolves. Example: buttonColor 0xFF202020 tints play,
     * pause and stop with SRC_IN and draws the title and time text in that color.
     */
    private void applyToolbarColors(int toolbarActionButtonColor)
    {
        if (toolbarActionButtonColor == -1)
        {
            int toolbar_theme = com.mivorio.dev432666.app395821.Salsa.radio.ThemeUtils.getThemeResId(this,
                    com.mivorio.dev432666.app395821.Salsa.radio.R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                toolbarActionButtonColor = com.mivorio.dev432666.app395821.Salsa.radio.ThemeUtils.getTextColor(
                        com.mivorio.dev432666.app395821.Salsa.radio.ThemeUtils.getThemedContext(this, toolbar_theme));
                playerColor = toolbarActionButtonColor;
            }
        }
        else
        {
            playerColor = toolbarActionButtonColor;
        }
        accentColor = playerColor;
        int toolbar_theme = com.mivorio.dev432666.app395821.Salsa.radio.ThemeUtils.getThemeResId(this,
                com.mivorio.dev432666.app395821.Salsa.radio.R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            accentColor = com.mivorio.dev432666.app395821.Salsa.radio.ThemeUtils.getAccentColor(
                    com.mivorio.dev432666.app395821.Salsa.radio.ThemeUtils.getThemedContext(this, toolbar_theme), playerColor);
        }
        android.widget.ImageView play = (android.widget.ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(playerColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.ImageView pause = (android.widget.ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(playerColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView trackTitle = (android.widget.TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(playerColor);
        }
        android.widget.TextView currentTime = (android.widget.TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(playerColor);
        }
        android.widget.ImageView stop = (android.widget.ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(playerColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks Radio264100_PlaylistManager to load "Radio264100_playlist.json" no older than maxAgeMS.
     * The answer is not returned here; it arrives as a broadcast that PlaylistManagerReceiver
     * handles while registered between onStart and onStop. A not-loaded answer leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        // Start loading playlist in background
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.action.LOAD", null, this,
                com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio264100_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Builds the options menu from radio_list_options_menu. Share is forced into the action bar
     * when showShareAction is set, otherwise removed. The refresh item stays only when
     * refreshNeeded; its MenuItem is kept so startRefreshAnimation can expand it, and an animation
     * requested earlier starts now. With refresh removed, refreshMenuItem is null and the
     * animation calls only touch progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items. Those that leave handled false go on to the superclass, which
     * includes both shuffle items after their mode has been set.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                // The share text is picked in order. First comes the service's now-playing text
                // wrapped in listening_to, followed by its uri for a non-asset item. Next is the
                // text buildTrackText makes for the playlist's current item, and last is
                // listening_to with the station name. Example: now-playing "Song" on a remote item
                // gives listening_to of "Song", a space, then the uri.
                String sharedText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && !item2.isAsset())
                    {
                        if (sharedText.length() > 0) sharedText = sharedText + " ";
                        sharedText = sharedText + item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sharedText = buildTrackText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0)
                {
                    sharedText = getString(R.string.listening_to,
                            com.mivorio.dev432666.app395821.Salsa.radio.StationNames.getName(Radio264100.this, stationId));
                }
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Stop goes to the service as an intent carrying its stop action, addressed to the
            // service's class; handled is true even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    android.content.Intent stopIntent = new android.content.Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position and player state are saved before the background expansion
            // replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String analyticsEvent = getAnalyticsEvent();
                String activityTitleForAnalytics = getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item) || false;
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reads the player type preference and binds to AudioService unless a bind is pending or done.
     * It registers the audio, ringtone and playlist receivers on the LocalBroadcastManager, then
     * refreshes the controls from whatever service is already known. Each receiver is created and
     * registered only while its field is null, and onStop unregisters and nulls them, so each
     * start registers it once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = com.mivorio.dev432666.app395821.Salsa.radio.PodcastPreferences.getPlayerType(this);
        // Prevents a second bind while one is pending or active. onStop clears serviceBinding when
        // it unbinds.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            android.content.Intent intent = new android.content.Intent(
                    "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null, this, com.mivorio.dev432666.app395821.Salsa.radio.AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection's onServiceConnected
            // later sets audioService and serviceBound.
            bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the binding connects, audioService may still hold the reference from an earlier
        // start, since onStop keeps it and only onDestroy clears it.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving, and
     * the cache sync task is cancelled. The service is unbound whether the bind finished or not,
     * and all three receivers are unregistered and nulled. Blinking stops with the time visible
     * and pending progress updates posted on the time view are removed. The cached title and seek
     * bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
                !com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds after a completed or a pending bind.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        if (timeView != null)
        {
            timeView.setVisibility(android.view.View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Example: title "Song", album "Album", no artist, year "1999" gives "Song (Album, 1999)". A
     * remote item then adds a space and its uri. Without a title the uri alone is used. The result
     * is wrapped in listening_to, or empty when the text is empty.
     */
    private String buildTrackText(com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String trackTitle = item.title;
                // Separators go only between present parts. Example: no album, artist "Artist",
                // year "2001" gives "Song (Artist, 2001)"; only a year gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum)
                    {
                        trackTitle = trackTitle + album;
                    }
                    if (hasArtist)
                    {
                        if (hasAlbum) trackTitle = trackTitle + ", ";
                        trackTitle = trackTitle + artist;
                    }
                    if (hasYear)
                    {
                        if (hasAlbum || hasArtist) trackTitle = trackTitle + ", ";
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Asset items keep the text alone; other items get a space and their uri appended.
                if (!item.isAsset())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
                text = trackTitle;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, whichever exist. It writes
     * the mode's name under REPEAT_MODE in the shared player preferences with a synchronous
     * commit, and shows the message when it is non-empty. The menu items pass null, so they change
     * the mode silently; the repeat indicator passes a message.
     */
    private void setRepeatMode(com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // Save repeat mode to preferences
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object after onServiceConnected adopted it. The mode's name is stored under
     * PLAYLIST_MODE, where getShuffleMode reads it back first.
     */
    private void setShuffleMode(com.mivorio.dev432666.app395821.Salsa.radio.Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        com.mivorio.dev432666.app395821.Salsa.radio.Playlist thisPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (thisPlaylist != null)
        {
            thisPlaylist.shuffleMode = shuffleMode;
        }
        // Save shuffle mode to preferences
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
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
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * the activity's getPreferences file, which savePlaybackState and refreshPlaylistAdapter use.
     */
    private android.content.SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * One Toast is created on first use and reused, its text replaced on each call; null or empty
     * text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name wins, and valueOf throws if that name is not a ShuffleMode
     * constant. Without a stored name, the local playlist's mode is used, then the service's, then
     * SEQUENTIAL. Example: nothing stored, no playlist and no service give SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist;
     * otherwise play is shown and pause hidden. Buttons are looked up lazily while the fields are
     * still null.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean shouldPlay = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (shouldPlay)
            {
                playButton.setVisibility(android.view.View.GONE);
            }
            else
            {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (shouldPlay)
            {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * True only when a service is known, a playlist exists and Playlist.isSameAs matches them.
     * AudioServiceReceiver drops every broadcast when this is false, and previous and next use it
     * to choose between the service and the local cursor.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public void onClick(android.view.View view)
    {
        // Dispatches on the clicked view's id. Play, pause and stop go to the service as intents.
        // Previous and next use the service only when it is on this playlist, otherwise they move
        // the local cursor.
        if (view != null)
        {
            int id = view.getId();

            if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.play)
            {
                // The service gets this playlist before the play intent, which names the current
                // index, or 0 without a playlist; nothing happens before the service connects.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    android.content.Intent intent = new android.content.Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String analyticsEvent = getAnalyticsEvent();
                    String activityTitleForAnalytics = getActivityTitleForAnalytics();
                }
            }
            else if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause)
            {
                if (audioService != null)
                {
                    android.content.Intent intent = new android.content.Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop)
            {
                if (audioService != null)
                {
                    android.content.Intent intent = new android.content.Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    android.content.Intent intent = new android.content.Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Nothing is playing from this list, so only the local cursor moves and the
                    // rows are redrawn.
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else
                {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    android.content.Intent intent = new android.content.Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(com.mivorio.dev432666.app395821.Salsa.radio.Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else
                {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, so a stored
                // preference decides the direction.
                if (getShuffleMode() == com.mivorio.dev432666.app395821.Salsa.radio.Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.mivorio.dev432666.app395821.Salsa.radio.R.id.indicator_repeat)
            {
                // Cycles repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again, treating a
                // missing playlist or mode as OFF. Example: a playlist on ONE_TRACK moves to
                // ALL_TRACKS and shows repeating_all_songs.
                com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode nextMode =
                        (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
                        : com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode.OFF;

                switch (nextMode)
                {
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

    //--------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored; otherwise the row is
        // played through playTrack.
        if (position < 0) return;
        playTrack(position);
        String analyticsEvent = getAnalyticsEvent();
        String activityTitleForAnalytics = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses its group id as the action code and the row
     * position as its item id, which onContextItemSelected decodes. The codes are 6 track info, 1
     * ringtone (only with telephony), 2 notification sound, 3 alarm sound and 4 share. Nothing is
     * added for an invalid index, and a null item gets a generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as telephony present; otherwise any phone type but
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony()
    {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads the row position from the item id and the action from the group id. An id of -1 and
     * unknown groups go to the superclass. Sound groups whose allowed flag is off break out of the
     * switch and still return true at the end, as do the play groups 14 and 15.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            default:
                return super.onContextItemSelected(item);

            // Each sound request first needs write-settings access. With it the storage permission
            // is checked; without it the settings screen is requested, and onActivityResult
            // resumes the same flow. The type code 1, 2 or 3 is passed on unchanged.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(1, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(2, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(3, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, position);
                    }
                    return true;
                }
                break;
            // Shares the row's buildTrackText, falling back to the station name; a missing
            // playlist or item shows an error toast and starts no activity.
            case 4:
                if (shareAllowed)
                {
                    android.content.Intent intent = null;
                    if (playlist != null)
                    {
                        com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            String sharedTitle = buildTrackText(item2);
                            if (sharedTitle.length() == 0)
                            {
                                sharedTitle = getString(R.string.listening_to,
                                        com.mivorio.dev432666.app395821.Salsa.radio.StationNames.getName(Radio264100.this, stationId));
                            }
                            intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedTitle);
                        }
                        else
                        {
                            android.widget.Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem trackInfoItem =
                            playlist.getItem(position);
                    if (trackInfoItem != null)
                    {
                        trackInfoItem.type.isLiveStream();
                        // The item is stored before showDialog so that onPrepareDialog for the
                        // progress dialog finds it and starts the lookup.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the row for playback. A fresh request code from IdGenerator keeps this
            // PendingIntent distinct, since PendingIntents differing only in extras are otherwise
            // treated as one. A bound cache service gets the request directly; otherwise a
            // DOWNLOAD intent carries the uri, autoplay true and the PendingIntent. Live streams
            // and items that are not downloadable are skipped.
            case 11:
                if (playlist != null)
                {
                    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem cacheingItem = playlist.getItem(position);
                    if (cacheingItem != null
                            && cacheingItem.isDownloadable() && !cacheingItem.type.isLiveStream())
                    {
                        int requestId = IdGenerator.next();
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                createAudioPlayIntent(
                                        cacheingItem, playlist, position),
                                0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(cacheingItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                android.content.Intent cacheIntent = new android.content.Intent(
                                        "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        cacheingItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            android.widget.Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // The same download without autoplay and without a PendingIntent.
            case 12:
                if (playlist != null)
                {
                    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem cacheingItem = playlist.getItem(position);
                    if (cacheingItem != null
                            && cacheingItem.isDownloadable() && !cacheingItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cacheingItem.uri);
                        }
                        else
                        {
                            android.content.Intent cacheIntent = new android.content.Intent(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    cacheingItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem cacheingItem = playlist.getItem(position);
                    if (cacheingItem != null)
                    {
                        audioCacheService.cancelDownload(cacheingItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause and stop act only when the row is the service's current track on this
            // playlist; autoplay is turned off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    android.content.Intent intent = new android.content.Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    android.content.Intent intent = new android.content.Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Resets the row's saved position to 0. For the track being played, playback stops
            // first and the list is redrawn even without a cache service. For another row, the
            // reset and redraw happen only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean newProgress = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        newProgress = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            newProgress = true;
                        }
                    }
                    if (newProgress)
                    {
                        android.support.v7.widget.RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the row's cached file through the bound service, or with a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null)
                {
                    com.mivorio.dev432666.app395821.Salsa.radio.AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else
                        {
                            android.content.Intent deleteIntent = new android.content.Intent(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        String analyticsEvent = getAnalyticsEvent();
        String activityTitleForAnalytics = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Plays one row. The local cursor moves first; then the item is read from the adapter, and
     * without an item or a service nothing more happens. The service gets this playlist and a play
     * intent with the index, and titleView is dropped so the title is looked up again. If the
     * binding is not active, as after onServiceDisconnected left audioService set, the same intent
     * binds again. The UI refresh is then left to onServiceConnected.
     */
    private void playTrack(int index)
    {
        // Start playing track asynchronously
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingItem = (recyclerViewAdapter != null) ?
                (AudioItem) recyclerViewAdapter.getItem(index) : null;
        if (playingItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                        android.content.Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    //--------------------------------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access needs no runtime grant, so the answer there is
        // always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(Radio264100.this));
        }
        return true;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the request is
     * made with the type as request code, after a rationale dialog when the platform asks for one,
     * and the work resumes in onRequestPermissionsResult. If granted, type 1 maps to ringtone type
     * 1, 2 to 2 and 3 to 4. Example: an alarm request (3) for row 5 calls setRingtoneOrSound(5,
     * 4). The pending values are cleared afterwards.
     */
    private void checkPermissionThenSet(final int type, final int position)
    {
        pendingType = type;
        pendingTrack = position;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used as the request code, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio264100.this, new String[]
                                                {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the waiting request.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
            return;
        }
        switch (type)
        {
            case 1:
                setRingtoneOrSound(position, 1);
                break;
            case 2:
                setRingtoneOrSound(position, 2);
                break;
            case 3:
                setRingtoneOrSound(position, 4);
                break;

            default:
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. The screen is started with request code 50, which onActivityResult handles;
     * declining or cancelling the dialog clears the request.
     */
    private void requestWriteSettingsThenSet(final int type, final int position)
    {
        pendingType = type;
        pendingTrack = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.content.Intent intent = new android.content.Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen opens for the package named in this fixed uri, not
                                // for getPackageName().
                                intent.setData(android.net.Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; cancelling by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dlg =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                ;
        dlg.show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from checkPermissionThenSet. A grant sets the
     * sound for pendingTrack with ringtone type 1, 2 or 4. An empty result, as when the prompt is
     * interrupted, or a denial does nothing. The pending request is cleared in every case, other
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is not used; access is
     * checked again instead. With access, the waiting request goes on to the storage permission
     * check; without it, the request is dropped. The superclass is called in all cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrack != -1)
                {
                    checkPermissionThenSet(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a row to SetRingtoneService as the given ringtone type, together with the playlist
     * folder. External storage must be mounted, the row must be valid and not a live stream, and
     * type 1, the ringtone, also needs telephony. Each failed condition shows its own toast
     * instead. The service's result broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int ringtoneType)
    {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream()) // Live stream
                    {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        android.widget.Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || ringtoneType != 1)
                        {
                            android.content.Intent ringtoneIntent = new android.content.Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            android.widget.Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    android.widget.Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names, and any other value throws
     * IllegalArgumentException; every caller here passes only those three values.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeResId;
        switch (type)
        {
            case 1:
                typeResId = R.string.ringtone;
                break;
            case 2:
                typeResId = R.string.notification_sound;
                break;
            case 4:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    //--------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets retainingInstance before deferring to the superclass; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the dialog's scroll view
     * only while the track info dialog is showing; otherwise no offset is written and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Receives the AudioService broadcasts registered in onStart, and drops every one unless the
     * service is on this playlist. STATE_CHANGED drives the buttons, blinking and progress;
     * POSITION_CHANGED sets the time and seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title, and TRACK_CHANGED does nothing.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                com.mivorio.dev432666.app395821.Salsa.radio.AudioService.PlaybackState state = com.mivorio.dev432666.app395821.Salsa.radio.AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A track is being prepared: the title comes from the service, pause is shown,
                    // blinking stops with the time visible, and progress goes back to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(android.view.View.VISIBLE);
                            }
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing refreshes the controls from the service, which also schedules the
                    // periodic progress updates, and stops any blinking.
                    case Playing:
                        showsSeekBar();
                        showsElapsedTime();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(android.view.View.VISIBLE);
                            }
                        }
                        break;

                    // Pausing makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // A stopped player resets the seek bar, looked up if not cached, and sets the
                    // time to 0:00.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (android.widget.SeekBar) findViewById(
                                    com.mivorio.dev432666.app395821.Salsa.radio.R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(android.view.View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            // The seek bar follows the position only when it is cached; the time text is set
            // either way.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(com.mivorio.dev432666.app395821.Salsa.radio.TimeFormatter.format(position));
                }
                else
                {
                    showsElapsedTime();
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(com.mivorio.dev432666.app395821.Salsa.radio.TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String playingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and the title is not no_track shows nothing.
                if (playingText == null || playingText.length() == 0)
                {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    playingText = "";
                }
                setTitleText(playingText);
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * On connection, keeps the cache service and marks it bound. It then calls selectFile with
     * "audio_cache.dat", followed by mergeAndDelete with this activity's "Radio264100_cache.dat".
     * On disconnection, the bound flag and cacheLoader are cleared while audioCacheService keeps
     * its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio264100_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheLoader = null;
            isCachingEnabled();
        }
    };

    /**
     * On connection, keeps the service, refreshes the controls and starts blinking if the service
     * is paused on this playlist. A non-empty matching service playlist replaces the local object,
     * so both share one instance, and the adapter is pointed at it. An empty or missing service
     * playlist is replaced by this one, and a non-empty different one is left alone. Last,
     * autoPlayTrack or resumeFromStart is consumed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            showsElapsedTime();
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                com.mivorio.dev432666.app395821.Salsa.radio.AudioService.PlaybackState state = audioService.getState();
                if (state == com.mivorio.dev432666.app395821.Salsa.radio.AudioService.PlaybackState.Paused)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // The auto-play track starts only if the service is stopped, or paused on another
                // playlist, so playback already running from this list goes on; the request is
                // dropped either way.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                }
                else if (resumeFromStart)
                {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick shows or hides the time view and flips blinkVisible. The flag starts false, so the
     * first tick hides the time and the second shows it again. INVISIBLE keeps the view's space,
     * so the surrounding layout does not shift.
     */
    private com.mivorio.dev432666.app395821.Salsa.radio.BlinkTimer blinker =
            new com.mivorio.dev432666.app395821.Salsa.radio.BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeView != null)
                    {
                        timeView.setVisibility(blinkVisible ?
                                android.view.View.VISIBLE : android.view.View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Looks the time view up on first use and keeps it; the text is dropped while the layout has
     * no such view.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
        {
            timeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * statusText is set before the view lookup, so the text survives in saved state even when the
     * title view is missing. titleView is cleared in onStop and playTrack, which forces a new
     * lookup.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted by
     * showTrackInfo and the track info error paths run there.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Builds the PLAY intent wrapped in the PendingIntent that the autoplay download action hands
     * over. It carries the index, the player type, the activity's playlist id, the manager prefix
     * and the item's non-empty title. It also carries a PendingIntent that reloads
     * "Radio264100_playlist.json", made under its own request code.
     */
    private android.content.Intent createAudioPlayIntent(com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item, com.mivorio.dev432666.app395821.Salsa.radio.Playlist currentPlaylist, int index)
    {
        android.content.Intent intent = new android.content.Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null,
                this, com.mivorio.dev432666.app395821.Salsa.radio.AudioService.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.getPrefix());
        if (item != null)
        {
            String title = item.title;
            if (title != null && !title.isEmpty())
            {
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
            }
        }
        // Pending intent for reloading the playlist
        Intent loadIntent = com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.createLoadIntent(
                this, "Radio264100_playlist.json");
        PendingIntent pLoadIntent = PendingIntent.getService(this, com.mivorio.dev432666.app395821.Salsa.radio.IdGenerator.next(),
                loadIntent, 0);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);
        return intent;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels a running track info lookup and drops the item and service references; the binding
     * itself was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return to a stopped activity, an expandable playlist follows the manager's stored status.
     * EXPANDED runs the expansion again, SAVED reloads the file with a 24-hour maximum age, and
     * any other status does nothing. Ads are reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            com.mivorio.dev432666.app395821.Salsa.radio.AdManager.reset();
            PlaylistStatus status = com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter on the first call, otherwise gives it the current playlist, then scrolls
     * to the listIndex saved by savePlaybackState. With both playlist and service present, it
     * consumes autoPlayTrack or resumeFromStart. It plays only when the service is stopped or
     * paused on another playlist. Example: autoPlayTrack 2 with a stopped service plays row 2 and
     * resets the field to -1.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio264100
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        android.content.SharedPreferences sp = getPreferences(android.content.Context.MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsPlayingSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                boolean ready = audioService.isStopped();
                if (ready || (audioService.isPaused()
                        && !serviceIsPlayingSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (resumeFromStart)
            {
                boolean serviceIsPlayingSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                boolean ready = audioService.isStopped();
                if (ready || (audioService.isPaused()
                        && !serviceIsPlayingSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            resumeFromStart = false;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; before the menu is built, it
     * only records the request in progressWhenReady.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if there is one, and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        com.mivorio.dev432666.app395821.Salsa.radio.AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Asks the manager to save the playlist to "Radio264100_playlist.json". The playlist itself is
     * handed over through the manager's static setLoadedPlaylist, not through the intent, and is
     * set before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.action.SAVE", null, this,
                com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio264100_playlist.json");
        com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands over a playlist builder with no tracks, carrying the same name, source, modes and
     * class-name id as the fixed playlist in onCreate. The intent carries the four resource array
     * ids, the file name and a request to save after expanding. The refresh animation starts here;
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist()
    {
        // Start expanding playlist in background.
        Intent intent = new android.content.Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.name = "Radio264100/radio_playlist_395821_432666_264100";
        pl.source = com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistSource.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.id = getClass().getName();
        com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.setLoadedPlaylist(pl.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264100_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264100_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264100_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264100_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio264100_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row as listIndex, or 0
     * when no row is fully visible, as in an empty list. It also stores the playlist's player
     * state name and current index. Example: rows 3 to 9 fully visible give listIndex 3, which
     * refreshPlaylistAdapter scrolls back to.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == -1) p = 0;
            android.content.SharedPreferences sp = getPreferences(android.content.Context.MODE_PRIVATE);
            if (sp != null)
            {
                android.content.SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", p);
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

    // Hands the new playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // The match test uses the playlist field, which callers have not yet set to
                // newPlaylist. If the service's list does not match it, the current track is
                // carried over below. If it does match, only the player state is copied and the
                // index is left alone.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // The service is on an unrelated playlist, so it keeps that playlist
                        // untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri. Example: the service plays uri "b" and the new
                    // list holds it at 4, so the new list's index becomes 4. With no current item
                    // the index is -1 and nothing is set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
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
     * Handles the manager's broadcasts. A loaded or expanded playlist is synced with the service,
     * becomes the local playlist with the current repeat and shuffle modes, and is shown; a loaded
     * one is also saved again. NOT_LOADED starts an expansion and SAVED is ignored. Of the errors,
     * only ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old local one; a service without any playlist also receives the
                // new one.
                boolean replaceServicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current repeat mode replaces whatever came with the saved list on every
                // load.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                Playlist savedPlaylist = com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null)
                {
                    syncServicePlaylist(savedPlaylist);
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    // Shuffle comes from getShuffleMode, so a stored preference wins over the
                    // value in the file.
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsElapsedTime();
                    refreshPlaybackUi();
                    // A paused service on this playlist makes the time blink again after the
                    // refresh.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        blinker.start();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file, so the playlist is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceServicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = com.mivorio.dev432666.app395821.Salsa.radio.Radio264100_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    syncServicePlaylist(expandedPlaylist);
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistAdapter();
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The animation stops even when no expanded playlist was handed over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws if STATUS does not name a PlaylistStatus constant.
                    com.mivorio.dev432666.app395821.Salsa.radio.PlaylistStatus status = com.mivorio.dev432666.app395821.Salsa.radio.PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        // Load and save errors leave the screen unchanged.
                        case ERROR_LOADING:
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
     * Registered in onStart so the ringtone service's result broadcasts are received here; both
     * success and error are ignored.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ignore
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action))
            {
                // Ignore
            }
        }
    }

    /**
     * Refreshes title, time and buttons, but only when the service is on this playlist. The title
     * comes from the service only when titleView is not cached, as after onStop or playTrack, and
     * a position of -1 shows "0:00". While playing, any earlier progressUpdater post is removed
     * before a new one is posted one second later, so a single update chain runs.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                String positionText = (seekPos != -1) ?
                        com.mivorio.dev432666.app395821.Salsa.radio.TimeFormatter.format(seekPos) : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the service's position and re-posts itself every 1000 ms while the service plays. It
     * posts on the seek bar when one is cached, otherwise on the time view, and the chain ends
     * once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                String positionText;
                if (progressBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        progressBar.setProgress(seekPos);
                        positionText = com.mivorio.dev432666.app395821.Salsa.radio.TimeFormatter.format(seekPos);
                    }
                    else
                    {
                        progressBar.setProgress(seekPos);
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    showsElapsedTime();
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        positionText = com.mivorio.dev432666.app395821.Salsa.radio.TimeFormatter.format(seekPos);
                    }
                    else
                    {
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null url that differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that a file exists at the path
     * the service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The lookup is done and its result is about to be filled in: clears the track info fields,
     * so values from an earlier track do not remain.
     */
    void finishTrackInfoRequest()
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
    void updateTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The dialog is prepared for a finished lookup: clears the task and item, so the request is
     * neither saved in the instance state nor cancelled by the progress dialog.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Ends a lookup: the task and item are cleared at once, and the dialog work is posted to the
     * main-thread handler. The runnable removes the progress dialog, so the next lookup builds a
     * new one. It then fills the fields, resets the scroll, marks the info as showing and shows
     * the info dialog, whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus metadata)
    {
        String shoutcastText;
        // The comparison with StreamStatus.empty() is by reference: only that exact object means "no
        // metadata". Example: item title "Station" and song title "Track" give "Station", two line
        // separators, then "Track".
        if (metadata != null && metadata != StreamStatus.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines joined by the line separator, with none after the last: online or
            // offline, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Creates the managed dialogs. The info dialog inflates audio_track_info and keeps the view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; its OK and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate; cancelling it cancels the running
     * lookup and removes the dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no running task, cancelling only closes the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialogs each time they are shown. The info dialog shows the title, falling back to
     * track_has_no_title, then artist, album, year, status and description. Each shows with its
     * heading and line only when its text is non-empty. Preparing the progress dialog is what
     * starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    android.widget.TextView textView =
                            (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText((trackInfoTitle != null
                                && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Each section shows or hides heading, line and text together, so an empty
                    // field leaves no empty heading behind.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(android.view.View.VISIBLE);

                            final android.widget.ScrollView scrollView =
                                    (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out, when the restored offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }
                }
                break;

            case 3:
            {
                if (pendingTrackInfoItem != null)
                {
                    // Live streams get station status: a MetadataFetchTask when the uri is not
                    // lastBadHtml, otherwise an empty StreamStatus shown at once.
                    if (pendingTrackInfoItem.type.isLiveStream())
                    {
                        if (isNewHtml(pendingTrackInfoItem.uri))
                        {
                            final com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item = pendingTrackInfoItem;

                            pendingTrackInfoItem = item;
                            trackInfoTask = new com.mivorio.dev432666.app395821.Salsa.radio.MetadataFetchTask(new com.mivorio.dev432666.app395821.Salsa.radio.Radio264100MetadataListener(this, item));
                            ((com.mivorio.dev432666.app395821.Salsa.radio.MetadataFetchTask) trackInfoTask).execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingTrackInfoItem,
                                    com.mivorio.dev432666.app395821.Salsa.radio.StreamStatus.empty());
                        }
                        break;
                    }
                    final com.mivorio.dev432666.app395821.Salsa.radio.AudioItem item = pendingTrackInfoItem;
                    pendingTrackInfoItem = item;
                    com.mivorio.dev432666.app395821.Salsa.radio.Radio264100TrackInfoCallback callback =
                            new com.mivorio.dev432666.app395821.Salsa.radio.Radio264100TrackInfoCallback(this, pendingTrackInfoItem);
                    // Assets are read through an AssetFileDescriptor with AssetInfoTask, other
                    // items by uri with UrlMetadataTask; both report to a
                    // Radio264100TrackInfoCallback.
                    if (item.isAsset())
                    {
                        trackInfoTask = new com.mivorio.dev432666.app395821.Salsa.radio.AssetInfoTask(callback);
                        try
                        {
                            String file = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with
                                // no folder, the uri alone is the asset path.
                                file = playlist.folder + "/" + file;
                            }
                            ((com.mivorio.dev432666.app395821.Salsa.radio.AssetInfoTask) trackInfoTask).execute(getAssets().openFd(file));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup ends and an empty result
                            // for the item is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new com.mivorio.dev432666.app395821.Salsa.radio.Radio264100EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        trackInfoTask = new com.mivorio.dev432666.app395821.Salsa.radio.UrlMetadataTask(callback);
                        ((com.mivorio.dev432666.app395821.Salsa.radio.UrlMetadataTask) trackInfoTask).execute(item.uri);
                    }

                }
                else
                {
                    // With no item to look up, an error runnable is posted instead.
                    if (handler != null)
                    {
                        handler.post(new com.mivorio.dev432666.app395821.Salsa.radio.Radio264100TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            isCachingEnabled();
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Must be set before execute; doInBackground reads it on its first line without a null
         * check.
         */
        Radio264100 owner;

        /**
         * Runs on a background thread and walks the playlist row by row, stopping early once
         * cancelled. Each tracked row's availability is matched to its cached file. With a service
         * present, queued rows may download, stale PLAYING or STREAMING states become STOPPED, and
         * the service's row gets PLAYING, STREAMING or PAUSED. Returns whether any state was
         * written.
         */
        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            boolean changed = false;
            Playlist p = owner.playlist;
            if (p != null && owner.audioCacheService != null)
            {
                boolean autoDownload = NetworkState.isWifiConnected();
                if (owner.audioService != null)
                {
                    boolean isPlayingSelectedClip = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingSelectedClip
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isTracked(itemUrl))
                        {
                            CacheItem audioItem = owner.audioCacheService.getCacheItem(itemUrl);
                            // An entry marked available whose file is gone
                            // is marked unavailable.
                            if (audioItem.available)
                            {
                                if (!owner.isCachedFileAvailable(audioItem.fileName))
                                {
                                    owner.audioCacheService.setAvailable(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (audioItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry not yet marked available becomes available if
                                // its file exists; otherwise it is reset to
                                // NONE.
                                if (owner.isCachedFileAvailable(audioItem.fileName))
                                {
                                    owner.audioCacheService.setAvailable(itemUrl, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = audioItem.state;
                            // Rows still QUEUED start downloading when NetworkState reports Wi-Fi,
                            // provided they are downloadable and not live streams.
                            if (autoDownload
                                    && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingSelectedClip || !isCurrentItem))
                            {
                                // A row left PLAYING or STREAMING that the service is not on
                                // becomes STOPPED.
                                owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current row on this playlist goes further. It becomes
                        // STREAMING or PLAYING while playing, PAUSED while paused, and stays
                        // unchanged while stopped. Example: a paused service on row 2 sets row 2
                        // to PAUSED and marks a change.
                        if (!isPlayingSelectedClip
                                || !isCurrentItem) continue;
                        if (owner.audioService.isPlaying())
                        {
                            if (owner.audioService.isStreaming())
                            {
                                owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                changed = true;
                            }
                            else
                            {
                                owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            continue;
                        }
                        if (!owner.audioService.isPaused()) continue;
                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
                else
                {
                    // Without a service, only availability is repaired, by the same rules as the
                    // branch above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.uri;
                        if (!owner.audioCacheService.isTracked(itemUrl)) continue;
                        CacheItem audioItem = owner.audioCacheService.getCacheItem(itemUrl);
                        if (audioItem.available)
                        {
                            if (owner.isCachedFileAvailable(audioItem.fileName))
                                continue;
                            owner.audioCacheService.setAvailable(itemUrl, false);
                            changed = true;
                            continue;
                        }
                        if (audioItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        if (owner.isCachedFileAvailable(audioItem.fileName))
                        {
                            owner.audioCacheService.setAvailable(itemUrl, true);
                        }
                        else
                        {
                            owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the main thread and redraws the list only when a state changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                android.support.v7.widget.RecyclerView.Adapter recyclerViewAdapter = owner.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled()
        {
        }
    }
}

/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a playlist manager service loads, expands and saves the list in the
 * background. onCreate either builds the playlist at once from resource arrays or asks the manager
 * for it. The answer comes back as a local broadcast, which PlaylistManagerReceiver turns into a
 * new playlist; syncServicePlaylist shares it with the service and refreshPlaylistView shows it.
 * onStart binds the service and registers three receivers, and onStop unbinds and unregisters
 * them, so every handler must cope with audioService being null. Buttons, menu items and context
 * menu entries become intents or calls to the services, and pendingSoundType and pendingTrackIndex
 * carry a ringtone request across permission screens. A progress dialog with id 3 runs a
 * background lookup before the track info dialog with id 2 shows its result.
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
 * Acts as click listener for the control buttons and as item and context menu listener for the
 * playlist adapter, so this one object receives every user action on the screen and routes it to
 * the playback service, the cache service or the playlist manager.
 */
public class Radio73401 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the toolbar swatch colour last applied to the music controls; it changes only when
     * onToolbarSwatchReady gets a swatch other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected runs and again after onDestroy; every method that touches it
     * checks for null first, and the broadcast receivers also require isPlayingPlaylist before
     * acting.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the context menu actions fall back to starting AudioCacheService with
     * DOWNLOAD or DELETE intents instead of calling it directly, and CacheSyncTask does no
     * reconciliation.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of per-track cache states; onStop cancels it and clears the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These six strings are the content of the track info dialog. applyTrackMetadata or the tag
     * callback writes them, onPrepareDialog reads them, and they survive recreation through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup is pending. onSaveInstanceState stores it as
     * "GettingTrackInfo", and onCreate treats its presence like an open dialog when choosing the
     * playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI whose status lookup last gave null or empty metadata. isNewHtml compares against it so
     * the same stream is not queried again, and it is saved across recreation as "LastBad7Html".
     * Volatile makes a write from one thread visible to the others.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources describe a list the playlist manager must expand; it decides
     * whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 plays once both the service and the playlist exist; both places that read
     * it clear it after use.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can show it once the refresh item is available; it is also saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
     * onSaveInstanceState reads it to decide whether to save the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance of the same list, after which both sides share one object and its current index.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station, and both
     * share actions fall back to that station's name when they have no text.
     */
    int stationIndex = -1;
    /**
     * Both hold -1 when no ringtone request is pending; otherwise they carry the chosen sound type
     * and track index across the write settings screen and the storage permission prompt.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values for the control colours until applyToolbarTheme replaces them.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound is set by the connection callback, bindingService as soon as bindService is
     * called; onStart checks both to avoid binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: true means the next tick shows the time text, false means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main looper; lookup callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when none. It is played once both playlist
     * and service exist and is then reset to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service; onStart and playTrack pass it to bindService, and
     * onStop passes it to unbindService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this callback runs, audioService is null, so every UI path must tolerate a
            // null service. The binder is cast to ServiceBinder, and any other binder type fails
            // here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound before the UI sync, since playTrack reads this flag to decide whether
            // to bind again.
            serviceBound = true;
            syncPlaybackUi();
            // The service may already be paused on this list from an earlier visit, so the time
            // text starts blinking at once.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same list, the activity adopts the
                    // service's instance so it sees the service's current index and player state,
                    // and the adapter is pointed at that instance too.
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
                    // A service with no playlist, or an empty one, is handed this activity's list,
                    // with player type 3 and auto play turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track index wins over autoPlayFirstTrack; the return stops track 0
                // from also being played. Example: AutoPlayTrack 5 plays track 5 and clears both
                // requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service selects the shared cache file first and only then merges the
            // per-activity file into it, in this order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73401_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader belongs with the cache service connection, so it is dropped with it.
            cacheLoader = null;
        }
    };
    // Toggles the elapsed-time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                TextView textview;
                int i;
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; invisible keeps the text's
                // space, so the controls do not shift while it blinks.
                if (blinkVisible) {
                    textview = timeText;
                    i = 0;
                } else {
                    textview = timeText;
                    i = 4;
                }
                textview.setVisibility(i);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service once a second. It posts itself again
     * only while the service is playing, so it stops by itself on pause or stop, and onStop
     * removes any pending run from both host views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int i = audioService.getPosition();
                // A position of -1 means the service reports none, shown as "0:00".
                if (i != -1) {
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar, the time text view hosts the rescheduling instead.
                int j = audioService.getPosition();
                if (j != -1) {
                    setTimeText(TimeFormatter.format(j));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one item. With title "Song", artist "A", album "B" and year "1999"
     * the core text is "Song (A, B, 1999)". With only album and year it is "Song (B, 1999)", and
     * with none of the three it is just "Song". A shareable URI is appended after a space. An item
     * without a title falls back to its URI alone. A null item, or one with neither title nor URI,
     * gives an empty string, so that the callers share the station name instead.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                 else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    // Further cases of the rule: artist and year without album give "Song (A,
                    // 1999)", and year alone gives "Song (1999)".
                    text = new StringBuilder().append(text).append(" (").toString();
                    if (hasArtist) {
                        String artistAndAlbum;

                        if (hasAlbum) {
                            artistAndAlbum = artist+ ", "+ album;
                        }
                        else {
                            artistAndAlbum = artist;
                        }
                        text = new StringBuilder().append(text).append(artistAndAlbum).toString();
                        if (hasYear) {
                            text= new StringBuilder().append(text).append(", ").append(year).toString();
                        }
                    }
                    else if (hasAlbum) {
                        text= new StringBuilder().append(text).append(album).toString();
                        if (hasYear) {
                            text = new StringBuilder().append(text)
                                    .append(", ")
                                    .append(year)
                                    .toString();
                        }
                    }
                    else if (hasYear) {
                        text = new StringBuilder().append(text).append(year).toString();
                    }
                    text = new StringBuilder().append(text).append(")").toString();
                }
                // The URI is added only when the item reports a shareable URL, so a title-only
                // item shares just its text.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = new StringBuilder().append(text).append(" ").append(item.uri).toString();
                    }
                    else {
                        text= text + item.uri;
                    }
                    shareText = text;
                }
                else {
                    shareText = text;
                }
            }
            else if ((text = item.uri) != null && text.length() > 0) {
                // An item without a title shares its URI as the whole text.
                shareText = item.uri;
            }
        }
        if (shareText.length() == 0) {
            return "";
        }
        // The listening_to string wraps the text, so an empty result must stay empty for callers
        // to choose the station name instead.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Asks the playlist manager to load the saved list from its JSON file; maxAgeMillis bounds how
     * old that file may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Callers pass 86400000, one day, or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.action.LOAD", null, this, Radio73401_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73401_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem audioitem, final StreamStatus trackInfo) {
        // Clearing task and item first means a state save from here on no longer records a pending
        // lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted to the handler so it runs on the main thread; the progress
            // dialog (3) is removed before the info dialog (2) is shown.
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    applyTrackMetadata(audioitem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.uri);
                }

            });
        }
    }

    /**
     * Clears the track info fields before a new track's values are set.
     */
    void clearTrackInfo() {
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
    void refreshTrackViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item, as showTrackInfo does, so the dialog is not
     * taken for a pending lookup when the state is saved or the progress dialog is cancelled.
     */
    void prepareTrackDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    private void applyTrackMetadata(AudioItem audioitem, StreamStatus trackInfo) {
        String s;
        // Empty metadata is detected by identity with the StreamStatus.empty() sentinel, not by
        // content. With a song title the dialog title becomes the item title, two line separators,
        // then the song, as in "Station" + separator + separator + "Song".
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            // The platform line separator, used both inside the title and between the status
            // lines.
            String property = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioitem.title + property + property + trackInfo.getSongTitle() : audioitem.title;
            // Builds five lines from formatted string resources: online or offline, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            s = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        // Stream status carries no artist, album or year, so those rows are cleared and only the
        // item's own description is kept.
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    private boolean isCachedFilePresent(String fileName) {
        // False whenever the cache service is not bound or the name is null or empty, so callers
        // treat the file as missing in those cases.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Returns false when the URL is the one whose status page last failed to load.
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBad7Html);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service's list neither matches the current one nor is the same as the new one, it returns
     * without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // matches is only called after ensureInitialized.
                Playlist.ensureInitialized();
                // When the service's list differs from the current one but is the same as the new
                // list, the position is carried over. The service index is used if it still points
                // at the service's current item; otherwise that item is searched in the new list,
                // first as an item and then by URI. Example: service index 4, with its item moved
                // to position 2, gives index 2.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so its rows show the right play
                // markers.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, in which case the new list is
            // handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when the service holds the same list as this screen, whether playing, paused or
     * stopped; receivers and buttons use it to decide whether service events and controls belong
     * to this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean playing;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            playing = true;
        }
        else {
            playing = false;
        }
        return playing;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;

        if (playing && isPlayingPlaylist() ) {
            showPause = true;
        }
        else {
            showPause = false;
        }

        // The buttons live in the inflated controls stub, so they are looked up lazily and may
        // stay null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            int playVisibility;

            if (showPause) {
                playVisibility= View.GONE;
            }
            else  {
                playVisibility= View.VISIBLE;
            }
            playButton.setVisibility(playVisibility);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int pauseVisibility;

            if (showPause) {
                pauseVisibility = View.VISIBLE;
            }
            else {
                pauseVisibility = View.GONE;
            }
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Named preferences that any activity using the same name shares, unlike getPreferences in
     * savePlaylistState, which is private to this activity; shuffle and repeat modes are stored
     * here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lookup order: stored "PLAYLIST_MODE", then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("PLAYLIST_MODE", null);
            if (s != null) {
                shufflemode = Playlist.ShuffleMode.valueOf(s);
            }
        }

        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shufflemode;
    }

    /**
     * The time view is found lazily and cached; onStop keeps this reference while it clears the
     * title and seek bar.
     */
    private void setTimeText(String s) {
        if (timeText == null) {
            timeText = findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(s);
        }
    }

    /**
     * Does nothing unless the service holds this list. The title is set only while titleText is
     * unset, which playTrack forces by clearing it. Removing the updater before posting it keeps
     * at most one pending refresh.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (titleText == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();

            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeText != null) {
                timeText.removeCallbacks(progressUpdater);
                timeText.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // With no track loaded in the service, the time reads "0:00" and the buttons follow
            // the service's playing state.
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so it can be saved and restored later.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(s);
        }
    }

    /**
     * Takes RingtoneManager types, where TYPE_ALARM is 4, not the menu's 3; callers convert 3 to 4
     * first. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }
        return getString(nameResId);
    }

    /**
     * Publishes an empty list with the station's name and id through setCurrentPlaylist, then asks
     * the manager to expand it from the four track resource arrays and save it afterwards. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh progress stays shown until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73401_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73401/radio_playlist_395821_432666_73401";
        expander.source =Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode =getShuffleMode();
        expander.repeatMode =Playlist.RepeatMode.OFF;
        expander.id =getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio73401_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73401_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73401_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73401_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73401_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73401_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Applies the mode to the service, the playlist and the shared preferences; commit writes
     * synchronously, and a null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode =mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores it so getShuffleMode finds it first next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode =mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode =mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", with -1 (no row fully visible) stored as
     * 0, plus the player state and current track; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedpreferences == null) {
            return;
        }
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", position);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value: -1 is
     * BUTTON_POSITIVE and -2 BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Stores the request first so the permission flow can finish it later. With storage permission
     * already granted it runs at once, mapping menu type 3 to RingtoneManager type 4, and then
     * clears the pending values.
     */
    private void requestSetSound(final int soundType, final int trackIndex) {
        pendingSoundType=soundType;
        pendingTrackIndex=trackIndex;

        boolean flag;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            flag = true;
        }
        else {
            flag = false;
        }

        if (!flag) {
            switch (soundType) {
                case 1:
                    setAudioAs(trackIndex, 1);
                    break;
                case 2:
                    setAudioAs(trackIndex, 2);
                    break;
                case 3:
                    setAudioAs(trackIndex, 4);
                    break;
            }
            pendingSoundType=-1;
            pendingTrackIndex=-1;
        }
        else {
            boolean flag1;

            // Without the permission, the sound type doubles as the request code, so
            // onRequestPermissionsResult can map it back; a rationale dialog comes first when the
            // platform asks for one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                flag1 = true;
            }
            else {
                flag1 = false;
            }

            if (flag1) {
                String s = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {

                            // OK asks for the permission with pendingSoundType as request code;
                            // cancel or any other button drops the pending request.
                            case -1:

                                ActivityCompat.requestPermissions(Radio73401.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingSoundType);
                                break;
                            case -2:
                                pendingSoundType=-1;
                                pendingTrackIndex=-1;

                                break;
                            default:

                                pendingSoundType=-1;
                                pendingTrackIndex=-1;

                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType=-1;
                        pendingTrackIndex=-1;
                    }

                };
                showPermissionDialog(s, permissionListener, oncancellistener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, soundType);
            }
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast; success hands the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioitem = playlist.getItem(trackIndex);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is RingtoneManager.TYPE_RINGTONE and is refused without telephony;
                    // notification and alarm sounds pass.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one showWriteSettingsDialog uses for the system write settings
        // screen.
        if (requestCode == 50 ) {
            boolean canWriteSettings;

            // The grant is read from Settings.System.canWrite, not from resultCode. When granted,
            // the stored request restarts through requestSetSound, which then checks the storage
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWriteSettings= Settings.System.canWrite(this);
            }
            else {
                canWriteSettings=true;
            }

            if (canWriteSettings) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType=-1;
                pendingTrackIndex=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The share item is forced into the toolbar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a progress request that came before the menu existed is shown
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        Intent intent;
        boolean flag;
        flag = false;

        // Cases that leave flag false also reach the base class, as the shuffle items do.
        switch (menuitem.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;

            // The list position is saved before expanding so the refreshed list scrolls back to
            // it.
            case R.id.refresh:

                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                flag = true;
                break;


            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shufflemode, null);
                break;

            case R.id.shuffle_mode_on:
                shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shufflemode, null);
                break;

            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatmode =Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatmode, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_all:
                repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatmode, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatmode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatmode, null);
                    flag = true;
                }
                break;

            // Share text comes from the service when it has a track, from the playlist's current
            // item otherwise, and falls back to the station name. Example: now playing "Song" with
            // a shareable URL u gives the listening_to text for "Song", a space and u.
            case R.id.share:

                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder counts as no text, so it is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareText;

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");

                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);

                flag = true;
                break;

            // Stop reaches the service as a start command carrying the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                flag = true;
                break;

        }

        if (!flag) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content ad into contentAdLayout after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return to the screen an expandable list is refreshed: an EXPANDED status triggers a fresh
     * expand, and a SAVED status a load from the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();

            PlaylistStatus playliststatus = Radio73401_PlaylistManager.readStatus(this);

            if (playliststatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the references to it, its item and the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask= null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and player state are saved on every pause, so they survive both leaving and
        // recreation.
        savePlaylistState();
        retainingInstance=false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // -1 means no swatch colour and keeps the current background; the text colour is applied
        // either way.
        if (swatchRgb != -1) {
            controlsBackgroundColor = swatchRgb;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(swatchTextRgb);
    }

    /**
     * Before API 23 apps may write system settings without asking, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean flag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag =Settings.System.canWrite(this);
        }
        else {
            flag =true;
        }

        return flag;
    }

    /**
     * Keeps the request in pendingSoundType and pendingTrackIndex and asks the user to open the
     * write settings screen; onActivityResult with code 50 continues the request.
     */
    private void showWriteSettingsDialog(final int soundType, final int trackIndex) {
        pendingSoundType=soundType;
        pendingTrackIndex=trackIndex;
        String s = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Case order does not matter in a switch: -1 opens the settings screen for this
                // package, and -2 or any other button drops the pending request.
                switch (i) {


                    case -2:

                        pendingSoundType=-1;
                        pendingTrackIndex=-1;
                        break;
                    default:

                        pendingSoundType=-1;
                        pendingTrackIndex=-1;
                        break;


                    case -1:

                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        Uri uri = Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio");
                        intent.setData(uri);

                        startActivityForResult(intent, 50);

                        break;


                }
            }

        };

        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialogInterface) {
                pendingSoundType=-1;
                pendingTrackIndex=-1;
            }

        };
        showPermissionDialog(s, settingsListener, oncancellistener);
    }

    /**
     * Sets the list's index first so the service starts there, hands the list to the service and
     * sends a play intent with the index. titleText is cleared so the next syncPlaybackUi writes
     * the new title. If the adapter has no item at that index or the service is missing, only the
     * index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.titleText = null;
            // Without a binding yet, the same intent is used to bind; otherwise the UI is synced
            // at once.
            if (!this.serviceBound) {
                this.bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Plays the current index, or 0 without a playlist; the playlist goes to the service
            // first so the index refers to it.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the service holds this list, previous and next go to the service; otherwise
            // only the selection moves locally and the list redraws.
            case R.id.prev:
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
                break;
            case R.id.next:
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
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a null mode
                // counted as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * The item id carries the track index, since onCreateItemContextMenu adds each entry with the
     * row's index as id. The group id chooses the action: 6 track info, 1 to 3 sound types, 4
     * share, and 11 to 19 cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId != -1) {
            int groupId = menuitem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // A labelled break leaves the outer switch without the analytics calls and returns
                // true below; a plain break out of the inner switch runs them first.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Without the settings write grant, the request goes through
                            // showWriteSettingsDialog first; requestSetSound then deals with
                            // storage permission.
                            if (canWriteSettings()) {
                                requestSetSound(1, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(2, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(3, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share uses buildShareText and falls back to the station name on an empty
                        // string, the same rule as the toolbar share.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioitem = playlist.getItem(itemId);
                                if (audioitem != null) {
                                    String shareText = buildShareText(audioitem);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Group 11 downloads the track and plays it afterwards. Two
                                // PendingIntents get fresh request codes from IdGenerator, one to
                                // reload the playlist from its file and one to play the track at
                                // this index, so they do not replace each other.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem playItem = playlist.getItem(itemId);
                                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = playItem.title;
                                            Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73401_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio73401_PlaylistManager.createLoadIntent(this, "Radio73401_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // With the cache service bound the download starts
                                                // directly; otherwise a DOWNLOAD intent with
                                                // AUTOPLAY true carries the play intent.
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(playItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", playItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 12 only downloads, with AUTOPLAY false; live streams and
                                // items that are not downloadable are skipped.
                                case 12:
                                    if (playlist != null) {
                                        AudioItem downloadItem = playlist.getItem(itemId);
                                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(downloadItem.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", downloadItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 13 cancels a download and needs the bound cache service.
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem cancelItem = playlist.getItem(itemId);
                                        if (cancelItem != null) {
                                            audioCacheService.cancelDownload(cancelItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both play the track through playTrack.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the service holds this list and the
                                // chosen row is the current track.
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                // Group 18 resets the stored progress of the track to 0, stopping
                                // playback first when it is the current track; without the cache
                                // service, other tracks are left as they are.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.stopPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent.
                                case 19:
                                    if (playlist != null) {
                                        AudioItem deleteItem = playlist.getItem(itemId);
                                        if (deleteItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(deleteItem.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", deleteItem.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(menuitem);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                // Group 6 stores the row's item and shows the progress dialog, whose
                // onPrepareDialog starts the lookup.
                AudioItem trackInfoItemCandidate = playlist.getItem(itemId);
                if (trackInfoItemCandidate != null) {
                    trackInfoItemCandidate.type.isLiveStream();
                    trackInfoItem = trackInfoItemCandidate;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

         if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Publishes this list through the static setCurrentPlaylist and asks the manager to write it
     * to the JSON file; success arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.action.SAVE", null, this, Radio73401_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73401_playlist.json");
        Playlist currentPlaylist = playlist;
        Radio73401_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void applyToolbarTheme(int color) {
        // -1 asks for the toolbar theme's text colour, and without that theme attribute
        // controlColor keeps its value. The accent colour from the same theme becomes the
        // secondary colour, with controlColor as its fallback.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * If the menu does not exist yet, the request is remembered in startProgressWhenActionReady
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenActionReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also makes the time visible again, so a stop during the hidden phase does not leave
     * it invisible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is found lazily; it and the time text both go back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73401_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio73401_activity_title);
        // The controls layout is inflated into the stub; an inflated id of -1, View.NO_ID, keeps
        // the layout's own root id. If inflation gives nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The recycler view must exist; the layout manager is kept so the scroll position can be
        // saved and restored.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo;
        // Restores dialog and title state; restoringTrackInfo becomes true when the info dialog
        // was open or a lookup was pending.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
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
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Only a fresh start reads the auto play extra, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the list.
        if (!Radio73401_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio73401_track_types, R.array.Radio73401_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A one-day maximum age normally, or 0 while track info is shown or being fetched.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built here directly from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73401/radio_playlist_395821_432666_73401";
                expander = expander.addTracks(this, R.array.Radio73401_track_files, R.array.Radio73401_track_titles, R.array.Radio73401_track_descriptions, R.array.Radio73401_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a running load, the expandable flag is read again and
                // also decides whether the refresh item is kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio73401_track_types, R.array.Radio73401_track_files);
            }
            if (Radio73401_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    public void onItemClick(int j) {
        // Negative positions are ignored; any other position plays that track and logs the event.
        if (j < 0) {
            return;
        }
        playTrack(j);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int j) {
        // Each entry uses the row index as item id and a group id that onContextItemSelected
        // switches on; the ringtone entry is offered only on devices with a phone.
        if (playlist != null && playlist.isValidIndex(j)) {
            AudioItem audioitem = playlist.getItem(j);

            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, j, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextmenu.add(1, j, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextmenu.add(2, j, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextmenu.add(3, j, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, j, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved
     * "listIndex". Pending auto play runs only if both list and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73401));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int k = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(k);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or paused
                // on another list. Example: paused on this same list leaves it paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hides heading, divider and text together when the value is null or empty, so no empty
     * section is shown.
     */
    private void bindTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is filled from the track info fields each time it is shown. Dialog 3 starts the
     * lookup when prepared, and the result later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                bindTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                bindTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                bindTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                bindTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                bindTrackInfoSection(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content, when the offset can take effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams query the stream status unless this URI already failed; a known
                    // failure shows the info with empty status at once.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(item, new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus metadata) {
                                // Null or the empty sentinel records the URI as failed before the
                                // item is shown with its own title and description.
                                if (metadata == null || metadata == StreamStatus.empty()) {
                                    lastBad7Html = item.uri;
                                }
                                Radio73401.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                // No status page is the same as no usable metadata.
                                showTrackInfo(audioItem, null);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Unreadable tags (null) show the item's own title and no tag rows.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened from the app's assets, under the playlist folder when one
                // is set. If the file cannot be opened, the item is shown without tags.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by URL.
                UrlMetadataTask urlTask = new UrlMetadataTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and for saving the scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.content.DialogInterface.OnClickListener okListener = new android.content.DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo =false;
                    }

                };
                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo =false;

                    }

                };
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears its state so a
                // later save does not record it.
                android.content.DialogInterface.OnCancelListener progressCancelListener = new android.content.DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask !=null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                return progressDialog;

            default:
                return super.onCreateDialog(id);

        }

    }

    /**
     * The request code is the sound type set by requestSetSound: 1 and 2 pass through, 3 becomes
     * RingtoneManager type 4. The pending values are cleared whatever the outcome, and a denial
     * does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        switch (i) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending lookup is saved so the recreated activity's onCreate counts it as restoring
        // track info.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the dialog is open; otherwise no
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binding sends a START intent with player type 3; flag 1 is Context.BIND_AUTO_CREATE. Each
     * receiver is registered only if null, and onStop unregisters and clears them, keeping one
     * registration per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs at once when the service is already bound; right after a new bind the service is
        // null and this returns, and onServiceConnected syncs instead.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is idle, so a save does not overlap a load or expand.
        if (playlistIsExpandable && !Radio73401_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also while binding is still in progress, so a pending connection does not
        // outlive the stop.
        if (serviceBound || bindingService) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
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
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopTimeBlink();
        // Cached views are cleared so they are looked up again after a restart.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Sets audio_main, the layout in which onCreate then finds the recycler, the controls stub and
     * the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the service's local broadcasts and ignores them unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with zero time, Stopped resets progress and blanks
                // the title unless it is the no_track placeholder, Playing resyncs, and Paused
                // starts blinking. The list then redraws its rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position events move the seek bar when present and always update the time text.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty title becomes the no_track string. A title arriving while the service is
            // stopped is blanked unless the current title is the no_track string.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR is handled here; its message replaces the title.
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Handles the manager's answers. serviceUsesPlaylist is read before the swap, so it means the
     * service holds no list or the old one and should follow the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceUsesPlaylist = false;
            if (equals) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceUsesPlaylist = true;
                }
                // A loaded playlist keeps the current repeat mode and takes this screen's
                // shuffle mode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through a static holder, not through the intent.
                Playlist loadedPlaylist = Radio73401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    syncServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistView();
                    // A loaded list is saved straight back, which stores the modes just applied.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, the resource arrays are expanded instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio73401_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    syncServicePlaylist(expandedPlaylist);
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistView();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress shown by expandPlaylist ends here.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio73401.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; an
                    // expand error also hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by whoever starts the task; the task reads its playlist and both
         * services directly.
         */
        Radio73401 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Queued downloads start only when isWifiConnected reports true.
                boolean canDownload = NetworkState.isWifiConnected();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, so no row matches it.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean forCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileUri);
                                // An item marked cached whose file is gone
                                // is marked unavailable. A DOWNLOADED item not yet
                                // marked cached becomes available if its file exists; otherwise it
                                // drops back to NONE.
                                if (cacheItem.available) {
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items start downloading; a row marked playing or
                                // streaming that is no longer the current track is set to STOPPED.
                                if (canDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !forCurrentItem)) {
                                    owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; otherwise its state is
                            // left as it is.
                            if (playingThisPlaylist && forCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(fileUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, with no queue or player
                    // updates.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (owner.audioCacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.available) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setAvailable(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // The list redraws only if something changed and the task was not cancelled.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

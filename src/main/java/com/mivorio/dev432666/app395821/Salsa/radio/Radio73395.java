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
 * The activity is its own click, row-click and context-menu listener, so the PlaylistAdapter built
 * in refreshPlaylistView reports row taps to onItemClick and long presses to
 * onCreateItemContextMenu, and the transport buttons report to onClick.
 */
public class Radio73395 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Text for the track-info dialog. setTrackInfo fills these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog reads them, hiding the heading,
     * divider and text of any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending. onStop unbinds when either this or serviceBound is true and then clears
     * both.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Receives the AudioService after bindService from onStart or playTrack. It stores the
     * instance, refreshes the title, time and buttons, restarts blinking if the service is paused
     * on this playlist, then reconciles playlists and starts any playback that was waiting for the
     * service.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // The binder carries a reference to the service instance; audioService is
                    // checked for null below before it is used.
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceReference.get();
                    serviceBound = true;

                    // set the song name
                    refreshPlaybackState();

                    // blink the elapsed time while paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Paused playback of this playlist makes the elapsed time blink, the same
                        // as a Paused broadcast does in AudioServiceReceiver.
                        if (progressTimer != null)
                        {
                            progressTimer.start();
                        }
                    }

                    // Three cases: a service with no or an empty playlist takes ours; a service
                    // whose playlist isSameAs ours keeps its instance, which then replaces ours
                    // here and in the adapter so both sides share one current index; a service on
                    // any other playlist is left untouched.
                    if (playlist != null && audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0)
                        {
                            // AudioService has no playlist, so give it ours
                            audioService.setPlaylist(playlist);
                            // Player type 3 is the value this activity uses everywhere it hands
                            // the service a playlist or sends a PLAYER_TYPE extra.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSameAs(servicePlaylist))
                        {
                            // Both the AudioService and we have the same playlist, so share one instance
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(playlist);
                            }
                        }

                        // A track asked for by the launching intent wins over a generic start.
                        // Either request is consumed here, so refreshPlaylistView will not start
                        // it a second time. Example: an AutoPlayTrack extra of 4 plays row 4 and
                        // resets autoPlayTrack to -1.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            startPlaybackPending = false;
                        }
                        else
                        {
                            if (startPlaybackPending)
                            {
                                playTrack(0);
                                startPlaybackPending = false;
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    // Only the flag is cleared; audioService keeps its last value until onDestroy,
                    // and playTrack will bind again while serviceBound is false.
                    serviceBound = false;
                }
            };
    /**
     * While paused, each BlinkTimer tick shows or hides the elapsed-time view and flips
     * textBlinkVisible, so the text alternates. The Playing, Preparing and Stopped broadcasts and
     * onStop stop the timer and force the view visible again.
     */
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it is playing, updating the seek bar when one
     * exists and the time text in both cases. It reposts itself only while isPlaying returns true,
     * so the chain ends on its own after pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Without a seek bar only the text changes, and the next tick is posted on the
                // time view itself; refreshPlaybackState removes any queued copy from that view
                // before posting, which keeps a single chain running.
                if (seekBar == null)
                {
                    int pos = audioService.getPosition();
                    setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();

                    seekBar.setProgress(pos);

                    setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding again and refreshing the display.
     */
    private boolean serviceBound = false;
    /**
     * The list the adapter shows. On service connection it may be replaced by the service's
     * equivalent instance, and after a load or expansion by the manager's instance, so other code
     * should read this field each time instead of keeping its own copy.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays describe a playlist that must go through
     * Radio73395_PlaylistManager. It controls the load in onCreate, the reload in onRestart and
     * the save in onStop, and it is saved with the instance state.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is started once both a playlist and the service exist; whichever
     * of onServiceConnected and refreshPlaylistView finds both first clears it.
     */
    private boolean startPlaybackPending;
    /**
     * Feature switches for the context menu: onCreateItemContextMenu adds an entry only when its
     * flag is true, and onContextItemSelected checks the same flag again before acting.
     * shareActionAllowed instead keeps or removes the share item of the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * True while the track-info dialog is showing. It is saved with the instance state, and when
     * it comes back true onCreate loads the saved playlist with a max age of 0 instead of the
     * default.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view: captured in onSaveInstanceState, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, kept even when the title view cannot be found, so it
     * can be saved and shown again after recreation; the Stopped handling compares it with the
     * no_track string.
     */
    private String statusText;
    /**
     * -1 means unset; onCreate replaces it with the default station id, which names the station in
     * the fallback share text.
     */
    int stationId = -1;

    /**
     * True only when the service exists, we have a playlist and the service's playlist isSameAs
     * ours. Service broadcasts and state refreshes are ignored otherwise, so playback of another
     * playlist does not change this screen's controls.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Moves the playlist's current index first, then hands the playlist to the service and sends
     * its play action with the row as TRACK_INDEX. Nothing is sent when the adapter has no item at
     * that row or the service is not connected, although the index has already moved by then.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // Update AudioService
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The action string and target class both come from the bound service, so the
                // intent reaches the same service class the activity is bound to.
                Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                broadcastIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
                startService(broadcastIntent);

                // Clearing the cached title view makes refreshPlaybackState look the view up again
                // and, because it is null, rewrite the now-playing text for the new track.
                trackTitleView = null;

                // A dropped connection is rebuilt here so onServiceConnected can refresh the
                // display; while bound the display is refreshed at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(broadcastIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist. maxAge is in milliseconds; the
     * result arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.action.LOAD",
                null, this, Radio73395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73395_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with the preferred shuffle mode and repeat off, registers it
     * as the manager's current playlist, and asks the manager to fill it from the four resource
     * arrays and save the result to the JSON file. The refresh indicator starts here and is hidden
     * again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73395_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73395/radio_playlist_395821_432666_73395";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Registered before startService, so the shell is already in place by the time the EXPAND
        // request is handled.
        Radio73395_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73395_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73395_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73395_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73395_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73395_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * The item whose info is being looked up. It is saved as a parcelable with the instance state,
     * so a recreated activity can prepare the progress dialog again with it, and it is cleared
     * when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose metadata lookup failed; isNewTrackHtml returns false for it, so
     * that stream is not queried again. Being volatile, a write made by a callback on another
     * thread is seen by the main thread.
     */
    volatile String lastBad7Html;

    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item whose expanded action view serves as the progress indicator; null before
     * the menu exists and when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh indicator made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressPendingWhenReady;

    /**
     * Views looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
     * found again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    /**
     * Content of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog and
     * read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Each context-menu entry carries its action in the group id and the playlist row in the item
     * id, as onCreateItemContextMenu adds them. Handled actions return true; actions that are
     * switched off or cannot run break out and still return true at the end, while item id -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();
        if (menuId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int itemId = item.getGroupId();
        switch (itemId)
        {
            case RINGTONE_GROUP_ID:
                // Setting a system sound needs WRITE_SETTINGS first. Without it the user is sent
                // to the settings screen and onActivityResult continues the request; with it the
                // storage-permission step follows at once.
                if (ringtoneAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSoundPermission(PERMISSION_RINGTONE, menuId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, menuId);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_SOUND_GROUP_ID:
                if (notificationSoundAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSoundPermission(PERMISSION_NOTIFICATION_SOUND, menuId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, menuId);
                    }
                    return true;
                }
                break;

            case ALARM_SOUND_GROUP_ID:
                if (alarmSoundAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSoundPermission(PERMISSION_ALARM_SOUND, menuId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, menuId);
                    }
                    return true;
                }
                break;

            case SHARE_GROUP_ID:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // An item with nothing to describe falls back to the station name.
                        // Example: no title and an empty uri give an empty description, so the
                        // shared text becomes listening_to with the station's name.
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem == null)
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            String shareData = describeTrack(audioItem);
                            if (shareData.length() == 0)
                            {
                                shareData = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareData);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case SHOW_TRACK_INFO_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(menuId);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();

                        // Kept in a field because the lookup itself starts in onPrepareDialog,
                        // which receives only the dialog id.
                        pendingAudioItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }

            // Download and play: the play request is wrapped in a PendingIntent that the cache
            // service fires once the file is ready. It carries the row, the player type, the
            // playlist id, the manager prefix, the title when there is one, and a second
            // PendingIntent for loading the saved playlist file.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Ask the cache service to download this item and play it when done
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playServiceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", menuId);
                        playServiceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playServiceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73395_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playServiceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio73395_PlaylistManager.getLoadIntent(this, "Radio73395_playlist.json");
                        playServiceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (playIntent != null)
                        {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes as a DOWNLOAD intent with AUTOPLAY set and the play
                            // intent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case DOWNLOAD_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    // Missing, non-downloadable and live-stream items are skipped and fall through
                    // to the final return true, so the menu still reports the event as handled.
                    if (audioItem == null || (!audioItem.isDownloadable() || audioItem.type.isLiveStream()))
                    {
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                        return true;
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback when it is missing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case PLAY_GROUP_ID:
            case RESUME_GROUP_ID:
                // Play and resume share playTrack, which moves the index and asks the service to
                // play that row.
                playTrack(menuId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_GROUP_ID:
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so a menu opened on another row cannot pause or stop the
                // track that is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(broadcastIntent);
                    return true;
                }
                break;

            case STOP_GROUP_ID:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(broadcastIntent);
                    return true;
                }
                break;

            // For the active track the player is stopped before its saved position is set to 0;
            // for any other track only the position is cleared. The list is then redrawn so rows
            // that show progress update. Without a cache service an active track is still stopped
            // and the list redrawn, while an inactive one is left as is.
            case RESET_PROGRESS_GROUP_ID:
                if (audioService != null && playlist != null)
                {
                    boolean updateNeeded = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                    {
                        // This track is active, so reset the player first
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        // Set progress to 0 to clear resume for future
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        }

                        updateNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // This track is not active, simply clear to 0 to reset it
                        audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        updateNeeded = true;
                    }

                    if (updateNeeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_DOWNLOAD_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        // Deletion goes straight to the bound cache service or, when it is not
                        // bound, as a DELETE intent carrying the item's uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

        return true;
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is on this playlist, so playback of another playlist shows the play button here. Buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Precedence: the saved preference, then the current playlist's mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String name = prefs.getString(PREF_PLAYLIST_MODE, null);
            if (name != null)
            {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
     * with a synchronous commit, and shows message only when it is non-empty; the options-menu
     * callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Writes the mode into the local playlist and the service's playlist, which may be the same
     * object, then persists its name, so later getPlaylistMode calls return it from preferences
     * before looking at any playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A named preferences file for the shuffle and repeat settings. It is separate from the
     * activity-private store returned by getPreferences(int), which holds the list position.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the activity-private store from getPreferences(Context.MODE_PRIVATE), not the named file above. Falls back
     * to 0 when no row is fully visible.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // listIndex is the row refreshPlaylistView scrolls back to; playerState and
                    // currentTrack are written only when a playlist exists.
                    editor.putInt("listIndex", index);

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
     * Creates the adapter on first use or hands the existing one the current playlist, scrolls
     * back to the saved first row, then handles pending playback. A requested track starts only
     * when the service is stopped, or paused on a different playlist, so a session in progress is
     * not interrupted; the request is cleared either way.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73395));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // The saved row defaults to 0, the top of the list, when nothing was stored.
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending playback request unless the service is busy with this playlist
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean fPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!startPlaybackPending)
                {
                    return;
                }

                boolean fPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fPlaying))
                {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. A device that reports
     * PHONE_TYPE_NONE counts as not capable, which hides the ringtone entry in the context menu
     * and makes setAsSound refuse ringtones.
     */
    private boolean isPhoneCapable()
    {
        boolean capable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            capable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return capable;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play hands our playlist to the service and plays its current index, or
     * row 0 without a playlist. Previous and next go through the service only when it is on this
     * playlist; otherwise they just move the local index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // If shuffle is off, switch it on, otherwise switch it off
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so one press turns it off and the
                // toggle always lands on SHUFFLE or SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Switch to the next repeat setting
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                switch (mode)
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
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen resumes the saved sound request only if
        // the permission was granted. pendingTrackIndex holds the track position here.
        if (requestCode == SETTINGS_REQUEST)
        {
            if (canWriteSystemSettings())
            {
                // Now we have permission, continue
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Permission still missing: the stored request is dropped so a later result cannot
                // act on an old row.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the controls, the list and the saved state, then picks a playlist source. If the
     * manager is idle, an expandable playlist is requested from disk and arrives later by
     * broadcast, while a plain one is built at once from the resource arrays and shown. If the
     * manager is already loading or expanding, only the flags are set, plus the indicator for an
     * expansion, since the manager's result will arrive as a broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73395_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of giving it
            // a new one; a null result hides the stub.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultStationId(this);
        }

        // True when the info dialog was showing or a lookup was in progress at save time; either
        // case leads to the max age of 0 below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title keeps the status line across recreation before the service has
            // reconnected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so an indicator requested before recreation is shown once the new options
            // menu exists.
            progressPendingWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays at
        // its initial -1, so the requested track is not started again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // determine whether playlist is expandable
        if (!Radio73395_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager. The default max age lets a saved
            // playlist up to one day old be used.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio73395_track_types, R.array.Radio73395_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist; only allow it to be stale when not restoring track info
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DEFAULT_MAX_AGE_TO_LOAD : 0L);
            }
            else
            {
                // Not expandable: the whole playlist is built synchronously from the four arrays
                // with the preferred shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73395/radio_playlist_395821_432666_73395";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio73395_track_files, R.array.Radio73395_track_titles, R.array.Radio73395_track_descriptions, R.array.Radio73395_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Both flags get the same answer. After recreation the restored values are kept
                // instead.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio73395_track_types, R.array.Radio73395_track_files);
            }

            // A running expansion gets its progress indicator back; a load in progress shows none.
            if (Radio73395_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation time is kept in displayRotation, which stays -1 when no
            // display is returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Get localized activity title to be used for analytics
        return getString(R.string.Radio73395_activity_title);
    }

    /**
     * Removes the share or refresh item when switched off. The refresh item is kept in
     * refreshMenuItem and, if the indicator was requested before the menu existed, it is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingWhenReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view is the progress indicator. Without a menu item yet,
     * the request is remembered in progressPendingWhenReady until onCreateOptionsMenu runs.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPendingWhenReady = false;
        }
        else
        {
            progressPendingWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if shown and drops any remembered request, so a later menu creation
     * does not show it again.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPendingWhenReady = false;
    }

    /**
     * Items not consumed here go to the superclass. The repeat choices need a playlist and pass on
     * without one; the shuffle choices change the mode and are then also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case (R.id.shuffle_mode_on):
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case (R.id.shuffle_mode_off):
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView returns to the same
                // row when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Prefers what the service reports: its now-playing text, unless empty or the
                // no_track placeholder, plus the item's uri when it is shareable. Without a
                // service track it describes the playlist's current item, and with nothing at all
                // it names the station. Example: now-playing "Song A" with a shareable uri u gives
                // listening_to("Song A"), a space and u.
                String meta = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String info = audioService.getNowPlayingText();
                    if (info != null)
                    {
                        if ((info.length() > 0) && !info.equals(getString(R.string.no_track)))
                        {
                            meta = getString(R.string.listening_to, info);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null)
                    {
                        if (item1.hasShareableUrl())
                        {
                            if (meta.length() > 0)
                            {
                                meta += " ";
                            }
                            meta += item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    meta = describeTrack(playlist.getCurrentItem());
                }
                if (meta.length() == 0)
                {
                    meta = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, meta);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
        }

        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (parentReachability.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * The list position is saved on every pause, and retainingConfig, which
     * onRetainCustomNonConfigurationInstance sets, is cleared.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it fills the views from the
     * trackInfo fields. For the progress dialog it starts the lookup that suits the item: stream
     * metadata for a live stream not known to fail, asset metadata for a bundled file, or URL
     * metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // showingTrackInfo is restored across recreation, so a restored info dialog is
                // filled from the saved fields.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            String text;
                            // An empty title falls back to the track_has_no_title text, so the
                            // title line is never blank.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                text = trackInfoTitle;
                            }
                            else
                            {
                                text = getString(R.string.track_has_no_title);
                            }

                            titleText.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Posted so the scroll runs after layout, once the description's
                                // height is known; a ScrollView clamps scrollTo to its content, so
                                // an earlier call could land short.
                                final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null)
                                {
                                    scroller.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroller.scrollTo(0, trackInfoScrollY);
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
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                AudioItem selectedItem = pendingAudioItem;
                // A null item means the lookup request was lost; the error toast is posted to the
                // handler and shown after preparation returns.
                if (selectedItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                else
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        // A stream whose last lookup failed is not queried again; the dialog then
                        // shows only its title and description, with empty stream status.
                        if (isNewTrackHtml(selectedItem.uri))
                        {
                            // Get the latest metadata from the stream
                            pendingAudioItem = selectedItem;

                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void showTrackInfo(final AudioItem audioItem, final StreamStatus info)
                                {
                                    showTrackInfoDialog(audioItem, info);
                                }

                                @Override
                                public void trackInfoNotAvailable(final AudioItem audioItem)
                                {
                                    // Remembers the failing stream so isNewTrackHtml skips it next
                                    // time, then posts the removal of the progress dialog and the
                                    // toast through the handler.
                                    lastBad7Html = audioItem.uri;
                                    pendingTask = null;
                                    pendingAudioItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                showToast(getString(R.string.error_could_not_get_selected_item));
                                            }
                                        });
                                    }
                                }
                            };
                            // Keeping the task in pendingTask lets the progress dialog's cancel
                            // listener and onDestroy cancel it.
                            StreamMetadataTask task = new StreamMetadataTask(selectedItem, callback);
                            pendingTask = task;
                            task.execute(selectedItem.uri);
                        }
                        else
                        {
                            // Nothing has changed, just show previous info
                            showTrackInfoDialog(selectedItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingAudioItem = selectedItem;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void showTrackInfo(final AudioItem audioItem, final StreamStatus info)
                            {
                                showTrackInfoDialog(audioItem, info);
                            }

                            @Override
                            public void trackInfoNotAvailable(final AudioItem audioItem)
                            {
                                pendingTask = null;
                                pendingAudioItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are opened through the asset manager, under the
                        // playlist's folder when one is set. Example: folder "radio" and uri
                        // "a.mp3" open "radio/a.mp3". If opening fails, the lookup is dropped and
                        // reported like a failed fetch.
                        if (selectedItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(selectedItem, callback);
                            pendingTask = task;

                            try
                            {
                                String uri = selectedItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            }
                            catch (IOException iox)
                            {
                                iox.printStackTrace();

                                pendingTask = null;
                                pendingAudioItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask task = new UrlMetadataTask(selectedItem, callback);
                            pendingTask = task;
                            task.execute(selectedItem.uri);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called from the lookup callbacks, which may run off the main thread, so the dialog work is
     * posted to the handler. The pending fields are cleared first, so the finished request is
     * neither saved nor cancelled. The runnable removes the progress dialog, fills the fields,
     * resets the scroll and shows the info dialog, which makes onPrepareDialog fill its views.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStatus info)
    {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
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
    void refreshTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void prepareTrackInfoDialog()
    {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * With real stream status, the current song goes two line breaks below the item title, and the
     * shoutcast section lists online state, current and unique listeners, peak, maximum and
     * bitrate on separate lines. With null status or the StreamStatus.empty() instance, compared
     * by reference, only the title and description are set. Example: title "Jazz" and song "Blue"
     * give "Jazz", a blank line, then "Blue". Artist, album and year are always emptied, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamStatus info)
    {
        String shoutcast;
        if (info != null && info != StreamStatus.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            String status = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            String cur = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = status + newLine + cur + newLine + peak + newLine + max + newLine + bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null and for the uri that last failed; any other uri counts as new.
     */
    private boolean isNewTrackHtml(String html)
    {
        return ((html != null) && !html.equals(lastBad7Html));
    }

    /**
     * Each managed dialog is built once and reused by later showDialog calls until removeDialog;
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling interrupts the task and forgets the item, so a later save does not
                // restore the lookup; nothing happens when no task is pending.
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingAudioItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = d;
                break;
            }

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view. Both OK and cancel clear showingTrackInfo, so a
                // later save does not bring the dialog back.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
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
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pendingTrackIndex holds the track position saved by requestSetSoundPermission. Both
        // pending values are cleared afterwards, whatever the outcome.
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
            {
                // Only the first result is checked, since one permission is requested. An empty
                // array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from the background, an expandable playlist is read again: an
     * EXPANDED status runs the expansion again, a SAVED one loads the file if it is at most a day
     * old, and any other status keeps the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            // Resume ads
            AdManager.reset();

            // Check to see if an expanded playlist is available on disk and if so load it
            PlaylistStatus status = Radio73395_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_MAX_AGE_TO_LOAD);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // So we can tell whether we are in the process of moving from one instance to another on the same component
    private boolean retainingConfig;

    /**
     * Marks that the activity is being torn down for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves dialog state, lookup state and the title under the keys onCreate reads back. The
     * scroll offset is stored only while the info dialog is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPendingWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service unless bound or already binding, registers the three local receivers that
     * are not yet registered, and refreshes the display from any service instance still held.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;

                // This START intent is used only for binding; BIND_AUTO_CREATE creates the service
                // when needed without a separate startService call.
                Intent broadcastIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
                broadcastIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                bindService(broadcastIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If we already have an audio service, identify current track and state
        refreshPlaybackState();
    }

    /**
     * Brings the title, time text, progress polling and play/pause buttons in line with the
     * service, but only when the service is on this playlist. The title is rewritten only when the
     * cached title view is null, which playTrack and onStop arrange. A service without a track
     * shows 0:00.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting keeps a single polling chain even when this runs
                    // several times in a row.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view is touched, so the text survives for saving even when
     * the view is not found yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Resets the seek bar to 0 and the time to 0:00; the Stopped broadcast uses it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Releases what onStart acquired and saves an expandable playlist unless the manager is
     * already saving or expanding. Polling and blinking stop and the time view is left visible, so
     * it does not stay hidden mid-blink. The refresh indicator is hidden, since a later
     * PLAYLIST_EXPANDED cannot reach the unregistered receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Radio73395_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (progressTimer != null)
        {
            progressTimer.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // unbindService also runs when only a bind was requested, which releases a connection that
        // never completed.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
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

        trackTitleView = null;
        seekBar = null;

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        hideRefreshIndicator();
    }


    private CacheLoader cacheLoader;
    /**
     * Set by cacheServiceConnection. Download and delete requests fall back to intents when it is
     * null; cancel and progress reset need it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection()
            {
                // On connection the service is told to select audio_cache.dat and is given this
                // screen's own cache file for mergeAndDelete.
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheServiceBound = true;

                    audioCacheService.selectFile("audio_cache.dat");

                    audioCacheService.mergeAndDelete("Radio73395_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    cacheServiceBound = false;
                    cacheLoader = null;
                }
            };

    /**
     * False when the service is missing or the name is null or empty; otherwise true only if a
     * file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Maps service broadcasts onto the controls, and ignores all of them unless the service is on
     * this playlist. A state change updates buttons, blinking and title for that state and then
     * redraws the list so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // A null or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // Paused starts the blinking of the elapsed time; each other state stops it
                    // and leaves the text visible.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (progressTimer != null)
                        {
                            progressTimer.start();
                        }
                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && timeCurrentView != null)
                        {
                            progressTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing already shows the pause button and resets the time to 0:00 while
                    // the title switches to the new item.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && timeCurrentView != null)
                        {
                            progressTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        if (progressTimer != null && timeCurrentView != null)
                        {
                            progressTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The pushed SEEK_POSITION defaults to 0 when missing, and the time text follows
                // it with or without a seek bar.
                if (seekBar != null)
                {
                    int newPos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                }
                else
                {
                    int newPos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A non-empty text that
                // arrives while the service is stopped is blanked when the title currently shows
                // anything other than that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * The visibility the blink runnable applies next; it flips on every tick.
     */
    boolean textBlinkVisible = false;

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

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * A title color of -1 means none was found; any other value becomes the controls' background.
     * The body color goes to applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor)
    {
        if (titleTextColor != -1)
        {
            toolbarColor = titleTextColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    /**
     * Resolves the tint for the controls: -1 takes the text color of the toolbar theme when the
     * theme attribute resolves, and otherwise keeps the previous tint; any other value is used as
     * given. The accent color is derived from the theme and that tint, then play, pause, stop,
     * title and time are tinted, skipping views that are absent.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                toolbarColorValue = toolbarColor;
            }
        }
        else
        {
            toolbarColorValue = toolbarColor;
        }

        toolbarAccentColor = toolbarColorValue;
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), toolbarColorValue);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(toolbarColorValue);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(toolbarColorValue);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds for example "Song (Album, Artist, 1999)". Empty fields are skipped, so title "Song"
     * with only a year gives "Song (1999)". A stream gets " " and its uri appended; with no title,
     * only the uri is used. A non-empty result is wrapped in the listening_to text.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                description = name;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Commas join only the fields present. Example: album "A" and year "1999" without
                // an artist give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }

                // The uri is appended whenever hasShareableUrl is true, whatever the item's type.
                if (item.hasShareableUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        if (description.length() > 0)
        {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the files
     * on disk. A tracked item flagged available loses the flag if its file is gone; a DOWNLOADED
     * item without the flag is marked available, or reset to NONE if its file is missing. With a
     * service, queued items may be downloaded and play states corrected. activity must be set
     * before execute, since every step reads through it, and the result tells onPostExecute
     * whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio73395 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean statusChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Queued items are sent for download only when NetworkState.isMobileConnected
                // returns true.
                boolean downloadAllowed = NetworkState.isMobileConnected();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem selectedAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int plsize = activity.playlist.size();
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < plsize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(selectedAudioItem);
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem itemInfo = activity.audioCacheService.getCacheItem(uri);
                            if (itemInfo.available)
                            {
                                // An item marked available becomes unavailable if its file is
                                // missing.
                                if (!activity.isCachedFileAvailable(itemInfo.fileName))
                                {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    statusChanged = true;
                                }
                            }
                            else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.isCachedFileAvailable(itemInfo.fileName))
                                {
                                    activity.audioCacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    // Downloaded file must have been deleted
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                statusChanged = true;
                            }

                            CacheItem.CacheState state = itemInfo.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                // Put this item in the download queue
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isPlaying))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                statusChanged = true;
                            }
                        }

                        // The row the service is on gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and no change in any other state.
                        if (isPlayingThisPlaylist && isPlaying)
                        {
                            CacheItem.CacheState nowPlayingState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    nowPlayingState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    nowPlayingState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                nowPlayingState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                nowPlayingState = null;
                            }

                            if (nowPlayingState != null)
                            {
                                activity.audioCacheService.setStatus(uri, nowPlayingState);
                                statusChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file availability is reconciled; play states are left
                    // alone.
                    int plsize = activity.playlist.size();
                    for (int i = 0; i < plsize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem itemInfo = activity.audioCacheService.getCacheItem(uri);
                            if (itemInfo.available)
                            {
                                if (!activity.isCachedFileAvailable(itemInfo.fileName))
                                {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    statusChanged = true;
                                }
                            }
                            else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.isCachedFileAvailable(itemInfo.fileName))
                                {
                                    activity.audioCacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    // Downloaded file must have been deleted
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                statusChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes an Object result to
            // onPostExecute.
            return new Boolean(statusChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task does not redraw; otherwise the list is redrawn only when some record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean statusChanged = (Boolean) param;
            if (!isCancelled())
            {
                if (statusChanged)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    private Toast toast = null;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
     * row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        // change the current playlist index and start playing that track
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the long-press menu for a valid row: a header with the title and a track-info entry
     * when the item exists, then the sound and share entries whose flags allow them. Each entry's
     * group id names the action and its item id is the row, which onContextItemSelected reads
     * back. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(SHOW_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && isPhoneCapable())
                {
                    menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundAllowed)
                {
                    menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundAllowed)
                {
                    menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid and
     * has an item, the item is not a live stream and, for a ringtone, that the device is
     * phone-capable; each failure shows a toast, naming the sound type where the message has room
     * for it. Only after all checks does SetRingtoneService get the item, the playlist folder and
     * the type.
     */
    private void setAsSound(int position, int type)
    {
        boolean hasMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            hasMounted = true;
        }
        if (hasMounted)
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * position is stored in pendingTrackIndex because the permission answer arrives later, in
     * onRequestPermissionsResult.
     */
    private void requestSetSoundPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Storage write permission is checked on every request. If granted, the sound is set at
        // once and the stored values cleared; if not, the rationale path asks first through a
        // dialog, the other path asks the system directly, and onRequestPermissionsResult finishes
        // with the same request code.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio73395.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(Radio73395.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }

        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks before sending the user to the system write-settings screen
     * for this package; onActivityResult with SETTINGS_REQUEST resumes it. Declining or cancelling
     * drops the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the write-settings page for one app instead
                                // of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener handles the dialog being cancelled, for example with the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gives the localized name used in the toasts; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Before API 23 there is no runtime check, so true is returned; from API 23 the answer of
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings()
    {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * -1 means no sound request in flight. The two request methods set these, and they are cleared
     * once the request completes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The row named by the launching intent's AutoPlayTrack extra, or -1 for none;
     * onServiceConnected or refreshPlaylistView consumes it, whichever finds both a playlist and
     * the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Initial tint and accent, kept until applyToolbarTheme resolves them from the theme or a
     * swatch.
     */
    private int toolbarColorValue = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarColor;

    // Keeps the service's playlist in step with a newly loaded or expanded one
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // A service with no playlist simply receives the new one. If it is on some unrelated
        // playlist it is left alone. If it is on the new list's equivalent but not on ours, the
        // new list's index is moved to the service's track. If it is on ours, the new list is
        // handed over with its own index. The handed-over list also takes the service's player
        // state.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.ensureInitialized();

                if (!serviceList.isSameAs(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept when it still points at the playing item;
                    // otherwise the item is looked up in the new list, then by uri. Example: index
                    // 5 no longer matches, the playing item is found at 7, so the new list's
                    // current index becomes 7.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the track the service is playing in the new playlist
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(playingItem.uri);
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
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist
     * instance after syncing it with the service, keep our repeat mode and the preferred shuffle
     * mode, and redraw the list. NOT_LOADED falls back to expanding from resources, and only an
     * ERROR_EXPANDING status hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: the service counts as ours when it has no
                // playlist or one equivalent to ours, and in that case it is given the new
                // instance below.
                boolean isPlayingInService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio73395_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    syncPlaylistWithService(savedPlaylist);

                    // The manager's instance becomes the activity's playlist. Repeat keeps the
                    // current mode and shuffle comes from getPlaylistMode, whatever was saved.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();

                    // A loaded playlist is saved again at once; the expanded branch does not save
                    // here, since its EXPAND request asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlayingInService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    // blink the elapsed time while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressTimer != null)
                        {
                            progressTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingInService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio73395_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    syncPlaylistWithService(savedPlaylist);

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();

                    if (isPlayingInService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when the manager returns no playlist.
                hideRefreshIndicator();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    // valueOf throws for a STATUS name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's current one, then asks the manager to write
     * it to the JSON file; the outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73395.PlaylistManager.action.SAVE",
                null, this, Radio73395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73395_playlist.json");
        Radio73395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keys in the named preferences file for the shuffle and repeat settings.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DEFAULT_MAX_AGE_TO_LOAD = 86400000L;

    /**
     * Request code that tells onActivityResult the write-settings screen has returned.
     */
    private static final int SETTINGS_REQUEST = 50;

    /**
     * Permission request codes, also kept in pendingRequestCode; they share values with the sound
     * group ids below, but the two sets are never compared with each other.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    /**
     * Context-menu group ids: each names an action, while the item id of the entry carries the
     * playlist row.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int SHOW_TRACK_INFO_GROUP_ID = 6;

    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int RESUME_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_PROGRESS_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Managed dialog ids for showDialog, removeDialog and the two dialog callbacks.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
}

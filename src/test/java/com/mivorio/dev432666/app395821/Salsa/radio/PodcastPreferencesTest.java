/*
 * Opens the settings screen the way a user does, from the start screen's menu, and checks the
 * play-mode list preference. It checks the default first, then the value after picking another
 * entry from its dialog. The chosen mode is read back through PodcastPreferences.getPlayerType and
 * from a station screen opened afterwards.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** Opens the settings from the start screen's options menu, as a user would. */
    private ListPreference openPlayMode() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Menu menu = new RoboMenu(launcher);
        // The activity fills this RoboMenu itself, and its first item must be Settings.
        launcher.onCreateOptionsMenu(menu);
        MenuItem settings = menu.getItem(0);
        assertEquals("Settings", settings.getTitle().toString());
        launcher.onOptionsItemSelected(settings);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        // The intent the launcher started is used to build and fully set up the settings activity.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_preferences_container);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void startScreenMenuOpensSettingsShowingTheDefaultPlayMode() {
        ListPreference playMode = openPlayMode();
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(playMode.getContext()));
    }

    @Test
    public void choosingAnotherPlayModeUpdatesSummaryAndPlayerType() throws ReflectiveOperationException {
        ListPreference playMode = openPlayMode();
        // The click opens the list dialog, which exists only after the main looper runs its
        // pending work.
        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the dialog is the second mode, shown as Download first and mapped to DOWNLOAD.
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(playMode.getContext()));

        // A station screen opened afterwards takes that player type.
        try {
            // playerType is private in Radio73391, so it is read by reflection from the screen the
            // driver opens.
            Field playerType = Radio73391.class.getDeclaredField("playerType");
            playerType.setAccessible(true);
            assertEquals(PlayerType.DOWNLOAD, playerType.get(StationDriver.open("Radio73391").screen));
        } finally {
            // Closed in finally, so the opened station is shut down even when the assertion fails.
            StationDriver.close();
        }
    }
}

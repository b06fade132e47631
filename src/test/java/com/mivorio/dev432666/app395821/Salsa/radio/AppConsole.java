/*
 * Boots the launcher screen under Robolectric and prints each entry next to the activity class it
 * opens. Given a station name, it opens that station through StationDriver, dumps the visible
 * views and track rows, then replays a comma-separated list of controls, printing the player state
 * after each. StreamServerStub is started just before the station is opened and stopped after the
 * last action, so it runs only for the station part.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): prints the start screen and, with -Dstation=NAME,
 * opens that station from it (with the stand-in stream server running) and prints what the
 * screen shows. Not a test: surefire runs it only
 * when asked for by -Dtest=AppConsole.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    @Test
    public void run() throws IOException {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        // An empty name, the default, ends the run right after the start screen is printed.
        String station = System.getProperty("station", "");
        // The class names are indexed in step with the adapter rows, so the array needs at least
        // as many entries as the list shows.
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        System.out.println("== Start screen: " + launcher.getString(R.string.app_name));
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  [" + i + "] " + list.getAdapter().getItem(i) + "  (" + classes[i] + ")");
            // Matches only the simple class name after the last dot. When several entries match,
            // the loop keeps the last one.
            if (classes[i].endsWith("." + station)) {
                chosen = i;
            }
        }
        if (station.isEmpty()) {
            return;
        }
        if (chosen < 0) {
            System.out.println("No station " + station + " on the start screen");
            return;
        }
        StreamServerStub.start(StreamServerStub.DEFAULT_PORT);
        StationDriver driver = StationDriver.openFromStartScreen(station);
        Activity screen = driver.screen;
        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
        System.out.println("  Tracks:");
        for (int i = 0; i < driver.trackCount(); i++) {
            System.out.println("    " + i + ". " + driver.rowTitle(i));
        }
        // -Dactions=play,next,pause,stop,... clicks those controls (or options) one after another.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (action.isEmpty()) {
                continue;
            }
            // Each action name is looked up as a view id. A view found on the screen is clicked;
            // otherwise the same id is tried as an options-menu item.
            int id = screen.getResources().getIdentifier(action, "id", screen.getPackageName());
            if (screen.findViewById(id) != null) {
                driver.click(id);
            } else {
                driver.option(id);
            }
            // Each line shows the playback state, the track title text and the current time text
            // after that action.
            System.out.println("== after " + action + ": " + driver.audio().getState() + ", "
                    + driver.text(R.id.track_title) + " " + driver.text(R.id.time_current));
        }
        StreamServerStub.stop();
    }

    /**
     * Walks the tree depth-first and skips a view that is not VISIBLE together with its whole
     * subtree. A TextView with text prints that text, a leaf view with an id prints its entry name
     * in brackets, and ViewGroups print nothing themselves. Children keep the same indent, so the
     * output is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}

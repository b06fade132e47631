package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric (README): prints the start screen and, with -Dstation=NAME,
 * opens that station from it and prints what the screen shows. Not a test: surefire runs it only
 * when asked for by -Dtest=AppConsole.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    @Test
    public void run() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        String station = System.getProperty("station", "");
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        System.out.println("== Start screen: " + launcher.getString(R.string.app_name));
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  [" + i + "] " + list.getAdapter().getItem(i) + "  (" + classes[i] + ")");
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
        Shadows.shadowOf(list).performItemClick(chosen);
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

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

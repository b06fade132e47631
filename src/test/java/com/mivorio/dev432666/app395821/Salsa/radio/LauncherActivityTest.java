/*
 * Checks that the start screen's list has one row per entry of the activity class array. It also
 * checks that clicking each row starts the activity named by the entry at the same index, read
 * from Robolectric's record of started activities.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsEveryStationOfTheArrayAndOpensTheChosenOne() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = launcher.getListView();
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            // Each click is read back before the next one, so each recorded intent is matched
            // against the array entry at this index.
            Shadows.shadowOf(list).performItemClick(i);
            Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}

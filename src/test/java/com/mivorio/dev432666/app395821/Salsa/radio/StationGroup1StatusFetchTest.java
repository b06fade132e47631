package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/**
 * Radio73394 and Radio73397 read a live stream's status with MetadataFetchTask, not with
 * StreamMetadataTask as Radio73391 does: a status page that can't be had still opens the track
 * info, without status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup1StatusFetchTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{{"Radio73394"}, {"Radio73397"}});
    }

    private final String name;
    private StationDriver station;

    public StationGroup1StatusFetchTest(String name) {
        this.name = name;
    }

    @Before
    public void open() {
        station = StationDriver.open(name);
    }

    @After
    public void close() {
        StationDriver.close();
    }

    @Test
    public void anUnreadableStatusPageShowsTheStreamWithoutStatus() {
        StreamServerStub.stop();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "The live stream".equals(infoText(R.id.description_text))));
        assertEquals("Salsa Live", infoText(R.id.title_text));
        assertEquals(null, infoText(R.id.shoutcast_text));
    }

    private String infoText(int viewId) {
        Dialog dialog = station.latestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null
                && dialog.findViewById(viewId).getVisibility() == View.VISIBLE
                ? StationDriver.text(dialog.getWindow().getDecorView(), viewId) : null;
    }
}

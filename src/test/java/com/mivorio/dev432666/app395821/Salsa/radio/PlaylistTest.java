/*
 * Builds a three-track asset list and starts at the last index. It then steps through advance and
 * previous under changing repeat modes, checking the return value and the resulting index after
 * each step.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which a playlist moves on: when a track ends (AUTOMATIC) the repeat mode decides,
 * while the user's next and previous wrap around.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceFollowsTheRepeatModeWhenATrackEnds() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"})
                .build();
        playlist.setCurrentIndex(2);
        // At the last track with the list's default repeat mode, an automatic advance returns
        // false and the index stays 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual advance ignores ONE_TRACK and wraps from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // previous from index 0 wraps back to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }
}

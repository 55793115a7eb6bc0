/*
 * Checks how Playlist moves its current index under each play mode and repeat mode, using three
 * tracks built with setTracks and started at index 0. advance takes a reason, END_OF_TRACK or
 * MANUAL. Both advance and previous return whether the index moved, and wherever it is checked, a
 * false result leaves the index where it was.
 */
package com.tallador.SubmarineSoundsLite;

import static com.tallador.SubmarineSoundsLite.Playlist.AdvanceReason.END_OF_TRACK;
import static com.tallador.SubmarineSoundsLite.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Three tracks with the first one current. */
    private static Playlist tracks(Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"file", "file", "file"});
        builder.defaultPlayMode = playMode;
        builder.defaultRepeatMode = repeatMode;
        Playlist playlist = builder.build();
        // Current index set here, so every case starts from track 0.
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = tracks(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        // Repeat off: both reasons step forward to 2, and at the last track the end of the track
        // does not wrap.
        assertTrue(off.advance(END_OF_TRACK) && off.advance(MANUAL));
        assertEquals(2, off.currentIndex());
        assertFalse(off.advance(END_OF_TRACK));
        assertEquals(2, off.currentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.currentIndex());

        Playlist one = tracks(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // Repeat one: the end of a track replays index 0, but a manual advance moves on, and a
        // manual advance from the last track goes nowhere.
        assertTrue(one.advance(END_OF_TRACK));
        assertEquals(0, one.currentIndex());
        assertTrue(one.advance(MANUAL));
        assertEquals(1, one.currentIndex());
        one.setCurrentIndex(2);
        assertFalse(one.advance(MANUAL));
        assertEquals(2, one.currentIndex());

        Playlist all = tracks(Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // Repeat all wraps both ways: previous from 0 goes to 2, and the end of the track at 2
        // goes back to 0.
        assertTrue(all.previous());
        assertEquals(2, all.currentIndex());
        assertTrue(all.advance(END_OF_TRACK));
        assertEquals(0, all.currentIndex());
    }

    @Test
    public void shuffleWalksTheShuffleOrder() {
        Playlist playlist = tracks(Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Order 2, 0, 1 with track 0 current: track 0 is at position 1, so advance goes to
        // position 2 (track 1), then wraps to position 0 (track 2), and previous goes back to
        // track 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        assertTrue(playlist.advance(MANUAL));
        assertEquals(1, playlist.currentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Track 1 is last in the order, so with repeat off the end of the track cannot advance;
        // track 2 is first, so previous cannot step back.
        assertFalse(playlist.advance(END_OF_TRACK));
        playlist.setCurrentIndex(2);
        assertFalse(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        // Without an order (e.g. just loaded), one is made over all tracks.
        playlist.shuffleOrder = null;
        playlist.advance(MANUAL);
        // A sorted copy shows that the new order holds tracks 0 to 2 once each, whatever its
        // sequence.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }
}

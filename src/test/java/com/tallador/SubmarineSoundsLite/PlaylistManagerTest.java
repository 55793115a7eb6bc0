/*
 * Checks the playlist manager's save, load, expand and cancel handling by calling onHandleIntent
 * directly on the test thread and reading the last broadcast it sent. The manager is a real intent
 * service built by Robolectric. It works on the static current playlist, which the tests set and
 * read through setCurrentPlaylist and getCurrentPlaylist. The static helpers build the screen's
 * playlist and age the saved JSON file, and PlaylistScreenTest uses them too.
 */
package com.tallador.SubmarineSoundsLite;

import static com.tallador.SubmarineSoundsLite.Audio184205_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * File name shared with PlaylistScreenTest, which writes and ages the same file.
     */
    static final String FILE = "Audio184205_playlist.json";
    /**
     * One day in milliseconds, used as the load's maximum age.
     */
    static final long DAY = 24 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio184205_PlaylistManager manager;

    @Before
    public void createManager() {
        // create() runs onCreate without an intent; each test passes its intents itself.
        manager = Robolectric.buildIntentService(Audio184205_PlaylistManager.class).create().get();
    }

    /** A playlist of this screen, with the arrays' tracks when withTracks. */
    static Playlist screenPlaylist(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.key = "Audio184205/playlist_658857_629005_184205";
        builder.ownerClassName = Audio184205.class.getName();
        // With tracks, the list is filled from the same four arrays that the expand intent names,
        // so the two results can be compared.
        if (withTracks) {
            Resources res = RuntimeEnvironment.getApplication().getResources();
            builder.setTracks(res.getStringArray(R.array.Audio184205_track_files), res.getStringArray(R.array.Audio184205_track_titles),
                    res.getStringArray(R.array.Audio184205_track_descriptions), res.getStringArray(R.array.Audio184205_track_types));
        }
        return builder.build();
    }

    /** Moves the saved file's written time into the past. */
    static void age(Application app, long millis) throws Exception {
        JSONObject json;
        try (FileInputStream in = app.openFileInput(FILE)) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the timestamp changes. Subtracting millis makes the file look that much older; for
        // example, DAY + 60000 puts it one minute past a one-day limit.
        json.put("timestamp", json.getLong("timestamp") - millis);
        // Mode 0 is Context.MODE_PRIVATE, which replaces the file rather than appending to it.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Handles the intent as the worker thread would; gives the last broadcast. */
    private Intent handle(Intent intent) {
        // The call is synchronous, so its broadcasts are already recorded. The list holds every
        // broadcast so far, hence the last one is taken.
        manager.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent load(long maxAge) {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECONDS, maxAge);
    }

    private Intent expand() {
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio184205_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio184205_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio184205_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio184205_track_types)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void saveThenLoadKeepsTracksModesAndCurrentTrack() {
        Playlist saved = screenPlaylist(true);
        // One item's kind and both modes are changed from their defaults, so the round trip shows
        // that they are stored.
        saved.items.get(1).kind = AudioItem.Kind.STREAM;
        saved.playMode = Playlist.PlayMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(2);
        setCurrentPlaylist(saved);
        assertEquals(BROADCAST_PLAYLIST_SAVED, handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE)).getAction());
        // With the static playlist cleared, whatever the load yields can come only from the file.
        setCurrentPlaylist(null);

        assertEquals(BROADCAST_PLAYLIST_LOADED, handle(load(DAY)).getAction());
        Playlist loaded = getCurrentPlaylist();
        assertTrue(loaded.isCompatibleWith(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex());
    }

    @Test
    public void missingOrStaleFileIsNotLoadedUnlessAgeIsUnchecked() throws Exception {
        // With no file yet, the load reports NOT_FOUND.
        Intent missing = handle(load(DAY));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(screenPlaylist(true));
        handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
        // One minute past the one-day limit makes the load report STALE.
        age(app, DAY + 60000);
        Intent stale = handle(load(DAY));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        // A max age of 0 (track info being restored) takes the file whatever its age.
        assertEquals(BROADCAST_PLAYLIST_LOADED, handle(load(0)).getAction());
    }

    @Test
    public void expandFillsThePlaylistFromTheArraysAndSavesIt() {
        // The empty playlist is filled in place: the result stays compatible with it and holds the
        // arrays' tracks. SAVE_AFTER_EXPANDING also writes the file.
        Playlist empty = screenPlaylist(false);
        setCurrentPlaylist(empty);
        assertEquals(BROADCAST_PLAYLIST_SAVED, handle(expand()).getAction());

        assertTrue(getCurrentPlaylist().isCompatibleWith(empty));
        assertEquals(screenPlaylist(true).items, getCurrentPlaylist().items);
        assertTrue(Playlist.hasSavedPlaylist(app));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        Playlist current = screenPlaylist(false);
        setCurrentPlaylist(current);
        // The cancel goes through onStartCommand, as a real start would, and stays in force for
        // the load and the expand handled after it.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        Intent loading = handle(load(DAY));
        assertEquals(BROADCAST_ERROR, loading.getAction());
        assertEquals("CANCELLED_LOADING", loading.getStringExtra(EXTRA_STATUS));
        handle(expand());
        // Expand may send more than one broadcast, so all of them are searched for the cancel
        // status.
        boolean reported = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            reported |= "CANCELLED_EXPANDING".equals(sent.getStringExtra(EXTRA_STATUS));
        }
        assertTrue(reported);
        // The current playlist object is left in place, not replaced by an expanded one.
        assertSame(current, getCurrentPlaylist());
    }
}

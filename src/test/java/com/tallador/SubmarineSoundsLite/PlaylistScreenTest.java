/*
 * Starts the screen against different saved-playlist states and checks what its list adapter ends
 * up holding. savePlaylist writes a two-track file through Playlist.PlaylistFile and stores modes
 * in shared preferences, so a fresh start can load it. Aging that file by two days makes the start
 * fill the list from the arrays instead. The other tests drive the toolbar refresh and a row's tap
 * and long press.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves a two-track playlist of this screen and stores the modes chosen on the screen. */
    private void savePlaylist() throws Exception {
        // The playlist starts with no tracks and takes its key and owner from the screen's
        // playlist, then gets two tracks of its own.
        Playlist saved = PlaylistManagerTest.screenPlaylist(false);
        saved.items.add(new AudioItem("sonar_ping.wav", "Saved One", "", AudioItem.Kind.FILE));
        saved.items.add(new AudioItem("dive_alarm.wav", "Saved Two", "", AudioItem.Kind.FILE));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(PlaylistManagerTest.FILE, 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        // The loaded list shows these modes, not the saved playlist's defaults.
        app.getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
    }

    private static Playlist listed(Audio184205 activity) {
        // The adapter's playlist, meaning what the screen shows rather than what the service
        // holds.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    private static List<String> titles(Audio184205 activity) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : listed(activity).items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void savedPlaylistIsLoadedWithTheStoredModes() throws Exception {
        savePlaylist();
        Audio184205 activity = Host.start().get();

        assertEquals(Arrays.asList("Saved One", "Saved Two"), titles(activity));
        assertEquals(Playlist.PlayMode.SHUFFLE, listed(activity).playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, listed(activity).repeatMode);
    }

    @Test
    public void staleSavedPlaylistIsExpandedFromTheArrays() throws Exception {
        savePlaylist();
        PlaylistManagerTest.age(app, 2 * PlaylistManagerTest.DAY);
        Audio184205 activity = Host.start().get();

        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio184205_track_titles)), titles(activity));
        // After the expand, the manager's stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio184205_PlaylistManager.readStatus(app));
    }

    @Test
    public void refreshExpandsSavesAndStopsTheSpinner() throws Exception {
        savePlaylist();
        Audio184205 activity = Host.start().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Earlier broadcasts are cleared, so index 1 below counts only those the refresh sent.
        shadowOf(app).clearBroadcastIntents();

        menu.performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs the item has an action view, the spinner; once the work is pumped
        // it is removed.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.pump();

        // Three rows after the refresh, no longer the two saved ones.
        assertEquals(3, titles(activity).size());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(Audio184205_PlaylistManager.BROADCAST_PLAYLIST_SAVED, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void tapSelectsARowAndLongPressOpensItsTrackMenu() throws Exception {
        Audio184205 activity = Host.start().get();
        ListView list = activity.recyclerView;

        list.getChildAt(1).performClick();
        // A tap makes the tapped row current in the listed playlist.
        assertEquals(1, listed(activity).currentIndex());
        // Rebound, the current row's title is bold.
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.title);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // Row 0 is not current and gets no typeface at all, null rather than a normal style.
        assertNull(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getTypeface());

        // performLongClick returns true because the press is handled; the dialog is titled with
        // row 2's track.
        assertTrue(list.getChildAt(2).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Dive Alarm", menu.getTitle().toString());
        // The menu's last item, Share, reaches the screen's onContextItemSelected.
        menu.clickOnItem(menu.getAdapter().getCount() - 1);
        String text = shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Dive Alarm"));
    }
}

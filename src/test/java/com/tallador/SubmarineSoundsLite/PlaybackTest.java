/*
 * Drives the player screen under Robolectric and checks the views and the bound AudioService
 * together. setUp starts the screen through Host and gets the service Host reports, so each test
 * acts on the screen and reads state back from the service. Helpers tap rows, click views or fire
 * toolbar items and then call Host.pump before anything is asserted. idle advances the main
 * looper's clock, so timed behaviour such as progress, blinking and track ends can be observed.
 * Titles come from the array the screen lists, so row i matches titles[i].
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Playback through the player screen, with AudioService bound as the start binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio184205 activity;
    private AudioService service;
    /**
     * Titles in list order, compared by index with the title view and with the service's current
     * item.
     */
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // The service is looked up only after the screen has started, since the start is what
        // binds it.
        activity = Host.start().get();
        service = Host.service(AudioService.class);
        titles = activity.getResources().getStringArray(R.array.Audio184205_track_titles);
    }

    /**
     * getChildAt counts laid-out child views, so the index is a child position of the list, not an
     * adapter position.
     */
    private View row(int index) {
        return activity.recyclerView.getChildAt(index);
    }

    /**
     * Host.pump runs after the click, so the assertions that follow see what the screen and
     * service did in response.
     */
    private void tapRow(int index) throws Exception {
        row(index).performClick();
        Host.pump();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * performIdentifierAction fires the toolbar item as a tap would; the flags argument is 0.
     */
    private void choose(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the index from the service's playlist, not from the screen's adapter.
     */
    private int current() {
        return service.getPlaylist().currentIndex();
    }

    /**
     * Moves the main looper's fake clock forward by millis and runs the tasks due in that span;
     * playback time passes only through this.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the next started activity, so each share is read once and in the order it was sent. It
     * must be an ACTION_SEND carrying the text.
     */
    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        tapRow(1);
        // After 3500 ms of play the time reads 0:03, and the seekbar progress is in milliseconds,
        // so 3500 / 1000 gives 3.
        idle(3500);

        assertTrue(service.isPlaying());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        // The current track's row has its title set bold.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.title)).getTypeface().getStyle());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResets() throws Exception {
        tapRow(0);
        idle(2000);
        // The position is read right after the pause, to compare with the position after resuming.
        click(R.id.pause);
        int paused = service.getProgress();
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the time view blinks: it is hidden 500 ms after the pause and shown again
        // 500 ms later.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the position: progress is within 100 ms of where the pause left it.
        assertTrue(Math.abs(service.getProgress() - paused) < 100);
        idle(500);
        // At the point where the paused view was hidden, it is still shown, so the blinking ended
        // with play.
        assertTrue(shown(R.id.time_current));

        // Stop, chosen from the menu, clears the title and puts the time and the seekbar back to
        // zero, which pause does not do.
        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void previousAndNextGoThroughTheServiceElseMoveTheList() throws Exception {
        tapRow(0);
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(titles[1], service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        // Another screen's playlist in the service: the buttons move only this screen's list.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        // The owner class is the same and only the key differs, yet the buttons treat it as
        // another playlist.
        other.key = "other";
        other.ownerClassName = Audio184205.class.getName();
        // Keeps this screen's playlist before the service is handed the other one.
        Playlist list = service.getPlaylist();
        service.setPlaylist(other.build());
        click(R.id.next);
        // Next moved this screen's list from 0 to 1, while the service's current item stays track
        // 0.
        assertEquals(1, list.currentIndex());
        assertEquals(titles[0], service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 6000 ms seeks the
        // service and the time view reads 0:06.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        Host.pump();

        assertEquals(6000, service.getProgress());
        assertEquals(6000, bar.getProgress());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsStoreShowAndTellTheMode() throws Exception {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The sequential tint, kept to check that the button's colour filter changes once shuffle
        // is on.
        ColorFilter sequential = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getStoredPlayMode());
        assertNotEquals(sequential, shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getStoredRepeatMode());
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // In repeat-one mode the button shows the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The service's next track follows the shuffle order.
        tapRow(2);
        // Track 2 is at position 1 of the order 1, 2, 0, so next takes position 2, which is track
        // 0.
        service.getPlaylist().shuffleOrder = Arrays.asList(1, 2, 0);
        click(R.id.next);
        assertEquals(0, current());
    }

    @Test
    public void optionsSubmenusStoreTheModeAndCheckIt() throws Exception {
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);

        // A menu choice both stores the mode in the service and sets it on the live playlist.
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getStoredPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getStoredRepeatMode());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The checks are read after the menu is invalidated and the looper is run, so they must
        // come from the stored modes when the menu is built again.
        activity.invalidateOptionsMenu();
        idle(100);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheRowsTrack() throws Exception {
        tapRow(1);
        choose(R.id.share);
        // With a track playing, the toolbar Share sends the listening_to text for that track.
        assertEquals(activity.getString(R.string.listening_to, titles[1]), sharedText());

        // A long press opens the row's dialog. The loop finds Share by its label rather than by
        // its position, and it shares the pressed row's track, not the playing one.
        row(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        assertEquals(activity.getString(R.string.listening_to, titles[2]), sharedText());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorInTheTitle() throws Exception {
        // An asset that isn't there fails at setDataSource.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // The screen's own playlist key and owner class, so the service takes this one-track list
        // as the screen's playlist.
        builder.key = "Audio184205/playlist_658857_629005_184205";
        builder.ownerClassName = Audio184205.class.getName();
        builder.setTracks(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{""}, new String[]{"file"});
        service.setPlaylist(builder.build());
        // Plays index 0 of that list through the service's play action, with the track index given
        // as an extra.
        activity.startService(new Intent(service.playAction(), null, activity, AudioService.class)
                .putExtra("com.tallador.SubmarineSoundsLite.extra.TRACK_INDEX", 0));
        Host.pump();
        // The title view shows the error string with the track's title, and the service ends in
        // Stopped.
        assertEquals(activity.getString(R.string.audio_error_playing_track, "Missing"), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // A track the decoder fails on ends through the player's error listener.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
            // Every source now reports Host.DURATION, with an error scheduled 100 ms into play;
            // idle(500) passes that point.
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(2);
        idle(500);

        assertEquals(activity.getString(R.string.audio_error_playing_track, titles[2]), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        // Repeat off: the end of track 1 moves on to track 2 and keeps playing; at the end of the
        // last track play stops and the index stays 2.
        tapRow(1);
        idle(Host.DURATION);
        assertEquals(2, current());
        assertTrue(service.isPlaying());
        idle(Host.DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, current());

        // The first repeat click sets ONE_TRACK, as the shuffle test's toast shows. Track 2 starts
        // over at its end, so one extra second leaves progress at 1000.
        click(R.id.indicator_repeat);
        tapRow(2);
        idle(Host.DURATION + 1000);
        assertEquals(2, current());
        assertEquals(1000, service.getProgress());

        // A second click changes the mode to one in which the end of the last track wraps back to
        // index 0 and plays on.
        click(R.id.indicator_repeat);
        idle(Host.DURATION);
        assertEquals(0, current());
        assertTrue(service.isPlaying());
    }
}

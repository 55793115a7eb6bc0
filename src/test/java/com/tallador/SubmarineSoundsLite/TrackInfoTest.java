/*
 * Drives the Track info action of the screen's context menu and checks the text lines of the info
 * dialog it opens. Each test builds a playlist with screenWith, opens Track info with open or
 * trackInfo, and reads the dialog's lines from activity.trackInfoView. Tags for asset and web
 * tracks come from ShadowMediaMetadataRetriever, keyed by DataSource. Stream figures come from a
 * local HttpServer that answers /7.html with the page field, counts each hit in requests and, when
 * asked to wait, holds its answer until the answer latch opens. tearDown opens the latch, stops
 * the server and clears the static current playlist, so no test leaks into the next.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's "Track info" on asset, web and live-stream tracks, driven through the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The stream test expects 12 listeners, 40 peak, 100 maximum and a 128 kbps bitrate, and the
     * song title keeps its own comma, so everything after the sixth comma is the title; the second
     * and fifth figures show in no asserted line.
     */
    private static final String PAGE = "<html><body>12,1,40,100,25,128,Deep Blue, Live</body></html>";
    /**
     * The expected dialog texts are joined with the platform line separator, so the assertions
     * hold on any operating system.
     */
    private static final String SEP = System.getProperty("line.separator");
    /** The stream track's title as shown with the page's song title. */
    private static final String STREAM_TITLE = "Track 0" + SEP + SEP + "Deep Blue, Live";

    /**
     * Set by screenWith; the rotation tests recreate it, so the activity must be read again
     * through controller.get afterwards.
     */
    private ActivityController<Audio184205> controller;
    private HttpServer server;
    /** The status page the server gives, or null for none (404). */
    private volatile String page = PAGE;
    /**
     * With a count of one, a single countDown opens it for good, so any later wait in the server
     * returns at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * Incremented before any wait, so a request still held by the latch already counts.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void tearDown() {
        // The latch is opened first so a server thread blocked in await is freed before the server
        // stops.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
        Audio184205_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void assetTrackShowsItsTagsAndDescriptionOrOnlyTitleWhenItsFileIsMissing() throws Exception {
        // The asset's descriptor is new on each open, so its data source is keyed by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Both tracks are files, and the second names no file in the app's assets.
        Audio184205 activity = screenWith(new String[]{"sonar_ping.wav", "missing.wav"}, "file", "file");
        try (AssetFileDescriptor fd = activity.getAssets().openFd("sonar_ping.wav")) {
            // The tags are stored under the key the transform gives this asset's offset, which the
            // app's own open of the same asset yields again.
            tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        }

        trackInfo(activity, 0);
        assertInfo(activity, "Track 0", "Crew", "Depths", "1962", "About track 0");

        // The previous track's tags do not stay on a track whose file can't be opened.
        trackInfo(activity, 1);
        assertInfo(activity, "Track 1", null, null, null, "About track 1");
    }

    @Test
    public void webTrackShowsTagsReadFromItsUrlOrOnlyTitleWhenUnreadable() throws Exception {
        // The reserved .invalid domain never resolves, so only the shadow's registered data
        // answers for these URLs.
        String tagged = "http://tracks.invalid/tagged.mp3";
        String unreadable = "http://tracks.invalid/unreadable.mp3";
        tag(DataSource.toDataSource(tagged));
        // Setting this source on a retriever throws, as an unreadable file would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("unreadable"));
        Audio184205 activity = screenWith(new String[]{tagged, unreadable}, "file", "file");

        trackInfo(activity, 0);
        assertInfo(activity, "Track 0", "Crew", "Depths", "1962", "About track 0");

        trackInfo(activity, 1);
        assertInfo(activity, "Track 1", null, null, null, "About track 1");
    }

    @Test
    public void streamShowsItsTitleAndTheServerFigures() throws Exception {
        // The server answers /7.html only, and other paths get 404, so the figures can reach the
        // dialog only through that request on the stream's host.
        Audio184205 activity = screenWith(new String[]{serve(false) + "/stream"}, "stream");

        trackInfo(activity, 0);
        // The track title, an empty line, then the song title from the page.
        assertEquals(STREAM_TITLE, text(activity, R.id.title_text));
        assertEquals("Online" + SEP + "Listeners: 12 of 100" + SEP + "Peak listeners: 40" + SEP
                + "Maximum listeners: 100" + SEP + "Bitrate: 128 kbps", text(activity, R.id.shoutcast_text));
        assertEquals("About track 0", text(activity, R.id.description_text));
    }

    @Test
    public void streamWithoutUsableStatusPageShowsTrackAloneAndIsNotAskedAgain() throws Exception {
        String root = serve(false);
        Audio184205 activity = screenWith(new String[]{root + "/a", root + "/b"}, "stream", "stream");

        // A null page makes the server answer 404.
        page = null;
        trackInfo(activity, 0);
        assertInfo(activity, "Track 0", null, null, null, "About track 0");
        assertLine(activity, R.id.shoutcast_text, null);
        assertEquals(1, requests.get());

        // Opening the same track again sends no new request, so the failed status is remembered
        // for that track.
        trackInfo(activity, 0);
        assertInfo(activity, "Track 0", null, null, null, "About track 0");
        assertEquals(1, requests.get());

        // A page with no figures is still fetched for the other track, raising the count to two.
        page = "<html><body>no figures here</body></html>";
        trackInfo(activity, 1);
        assertInfo(activity, "Track 1", null, null, null, "About track 1");
        assertEquals(2, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoader() throws Exception {
        // The server holds its answer, so the progress dialog is still up when the test cancels
        // it.
        Audio184205 activity = screenWith(new String[]{serve(true) + "/stream"}, "stream");

        open(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        // Idling the main looper runs the cancel listener before the server answers; only then are
        // the answer and the loader released.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        Host.pump();

        assertFalse(progress.isShowing());
        // If the loader had run to its end it would show a new dialog, and this would no longer be
        // the latest.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationKeepsTheLoadingAndTheShownInfo() throws Exception {
        Audio184205 activity = screenWith(new String[]{serve(true) + "/stream"}, "stream");
        // Without a pump the loader stays blocked on the held answer.
        open(activity, 0);

        // Rotated while loading: the new screen loads again and shows the result.
        controller.recreate();
        // The answer is released only after the rotation, so the result must land on the new
        // screen.
        answer.countDown();
        Host.pump();
        activity = controller.get();
        // The latest dialog is the info dialog shown by the recreated screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(STREAM_TITLE, text(activity, R.id.title_text));

        // Rotated while the info shows: it shows the same.
        controller.recreate();
        Host.pump();
        activity = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(STREAM_TITLE, text(activity, R.id.title_text));
        assertTrue(text(activity, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void rotationWhileAnAssetLoadsShowsItsInfoBeforeTheSavedPlaylistIsBack() throws Exception {
        Audio184205 activity = screenWith(new String[]{"sonar_ping.wav"}, "file");
        open(activity, 0);
        // A saved playlist is loaded in the background after the rotation, so the screen has none
        // yet when the loading dialog comes back.
        new FileOutputStream(activity.getFileStreamPath("Audio184205_playlist.json")).close();

        controller.recreate();
        Host.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no tags registered for this asset, only the title and description lines show.
        assertInfo(controller.get(), "Track 0", null, null, null, "About track 0");
    }

    /**
     * Starts the screen and hands it a playlist of these tracks the way the playlist manager does;
     * track i is titled "Track i" and described "About track i".
     */
    private Audio184205 screenWith(String[] files, String... types) throws Exception {
        // Kept in the field so rotation tests can recreate the same activity.
        controller = Host.start();
        Audio184205 activity = controller.get();
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.key = "TrackInfoTest";
        builder.ownerClassName = Audio184205.class.getName();
        // The types are passed one per file, as "file" or "stream".
        builder.setTracks(files, titles, descriptions, types);
        Audio184205_PlaylistManager.setCurrentPlaylist(builder.build());
        // The broadcast carries the default category and the pump lets the screen receive it and
        // pick up the new playlist.
        activity.sendBroadcast(new Intent(Audio184205_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.pump();
        return activity;
    }

    private static void tag(DataSource source) {
        // Every tagged track is asserted as artist Crew, album Depths and year 1962.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Crew");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Depths");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");
    }

    /** Picks "Track info" in the track's context menu. */
    private static void open(Audio184205 activity, int track) {
        // No menu is inflated: the handler gets a bare item whose id is the track index and whose
        // group id is 6.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Picks "Track info", lets the loader finish and checks that the info dialog shows. */
    private static void trackInfo(Audio184205 activity, int track) throws Exception {
        open(activity, track);
        Host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After the pump the loader must be done, so the latest dialog is the info dialog, not the
        // progress dialog.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        // Dismissed so the next call's isShowing check fails unless a new dialog really opened.
        dialog.dismiss();
    }

    /** Checks the info dialog's lines; a null value is a hidden line. */
    private static void assertInfo(Audio184205 activity, String title, String artist, String album,
                                   String year, String description) {
        assertEquals(title, text(activity, R.id.title_text));
        assertLine(activity, R.id.artist_text, artist);
        assertLine(activity, R.id.album_text, album);
        assertLine(activity, R.id.year_text, year);
        assertLine(activity, R.id.description_text, description);
    }

    private static void assertLine(Audio184205 activity, int id, String value) {
        View view = activity.trackInfoView.findViewById(id);
        // A hidden line must be GONE, not merely INVISIBLE.
        assertEquals(value == null ? View.GONE : View.VISIBLE, view.getVisibility());
        if (value != null) {
            assertEquals(value, ((TextView) view).getText().toString());
        }
    }

    /**
     * Reads the text with no visibility check, for the title and stream lines.
     */
    private static String text(Audio184205 activity, int id) {
        return ((TextView) activity.trackInfoView.findViewById(id)).getText().toString();
    }

    /**
     * Starts a stream server on this machine that answers /7.html with the page, after the test
     * lets it when it waits; returns its root URL.
     */
    private String serve(boolean wait) throws Exception {
        // Port 0 lets the system pick a free port, read back when the root URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                if (wait) {
                    // A timeout does not fail the test; the server then answers anyway.
                    answer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the server thread still sees it.
                Thread.currentThread().interrupt();
            }
            // The field is read once so the null check and the body written agree.
            String body = page;
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            // The exchange is closed on both paths, including the 404 with no body stream opened.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

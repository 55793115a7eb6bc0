/*
 * Runs AudioCacheService against a local HTTP server with three paths: a full track, an HTML page,
 * and a slow track that pauses after 1000 bytes until the test releases it. A receiver turns each
 * broadcast into its action's last segment plus any status extra, so a test can compare the exact
 * sequence of events. Each test starts the player through Host, drives the service with started
 * intents, and checks the events, the item's status and the file on disk.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallador.SubmarineSoundsLite.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * setUp fills the 20000 bytes with 7 each time, so comparing the file checks its contents and
     * not only its length.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final AtomicInteger trackRequests = new AtomicInteger();
    /**
     * The slow handler counts this down after its first 1000 bytes. The test can then check the
     * status while the download is known to be running.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The server thread writes this value and the test thread reads it, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 lets the system choose a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", exchange -> {
            trackRequests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/wav", TRACK);
        });
        server.createContext("/page.wav", exchange ->
                reply(exchange, "text/html; charset=utf-8", "<html>Not found</html>".getBytes("UTF-8")));
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TRACK, 0, 1000);
                body.flush();
                firstPartSent.countDown();
                // The handler waits at most 5 seconds for the release, so a test that never gives
                // it still lets the server stop.
                release.await(5, TimeUnit.SECONDS);
                body.write(TRACK, 1000, TRACK.length - 1000);
            } catch (Exception ignored) {
                // the client may have gone away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // For example, a STATUS_CHANGE action with status QUEUED is recorded as
                // "STATUS_CHANGE QUEUED", and a DOWNLOADED action without a status as
                // "DOWNLOADED".
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases the slow handler before stopping, so a test that left it waiting does not hold
        // the server.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadQueuesFetchesAndMarksTheTrackAndASecondOneFindsItInTheCache() throws Exception {
        Host.start();
        String url = url("/track.wav");
        AudioCacheService cache = download(url);

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        // The server records the Accept header the service sent with its request.
        assertEquals("audio/*", accept);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.getFilePath(url).startsWith(cache.getCacheDirectory()));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));

        events.clear();
        download(url);
        // A second download of a finished URL reports READY and ALREADY_IN_CACHE. The request
        // count of 1 shows that no second fetch was made.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        assertEquals(1, trackRequests.get());
    }

    @Test
    public void anHtmlReplyEndsInTheErrorBroadcastAndLeavesNoFile() throws Exception {
        Host.start();
        String url = url("/page.wav");
        AudioCacheService cache = download(url);

        assertEquals(CacheItemStatus.ERROR, cache.getStatus(url));
        // Only the ERROR event is required here; the order of the status events before it is not
        // checked.
        assertTrue(events.toString(), events.contains("ERROR"));
        assertFalse(cache.isCached(url));
        // A URL whose download failed still maps to a path, and no file may exist there.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Host.start();
        String url = url("/slow.wav");
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        // Host.pump() would wait for the downloader's worker, so the intents are handed over here
        // and the download is left running.
        deliverStartedIntents();
        // A second pass hands over any intents the services started while handling the first ones.
        deliverStartedIntents();
        // Waits until the first 1000 bytes are sent, so the download is surely running before its
        // status is read.
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(CacheItemStatus.DOWNLOADING, cache.getStatus(url));

        // The cancel goes to FileDownloader and carries the same URL extra that identifies the
        // download.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        deliverStartedIntents();
        // The rest of the body is released only after the cancel is delivered, so the run must end
        // CANCELLED rather than DOWNLOADED.
        release.countDown();
        Host.pump();

        assertEquals(CacheItemStatus.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndSetsTheTrackBackToReady() throws Exception {
        Host.start();
        String url = url("/track.wav");
        AudioCacheService cache = download(url);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        events.clear();
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        Host.pump();

        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItemStatus.READY, cache.getStatus(url));
        // A delete sends the status back to READY first, then the DELETED broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), events);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() throws Exception {
        Host.start();
        String url = url("/track.wav");
        File file = new File(download(url).getFilePath(url));

        events.clear();
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        deliverStartedIntents();
        // The delete is handed over but its work has not run yet, so the service is destroyed
        // mid-delete. The file must still go and DELETED still arrive.
        Host.destroy(AudioCacheService.class);
        Host.pump();

        assertFalse(file.exists());
        assertTrue(events.toString(), events.contains("DELETED"));
    }

    @Test
    public void theCacheIsSavedWithTheServiceAndLoadedBackWhenThePlayerBindsAgain() throws Exception {
        ActivityController<Audio184205> player = Host.start();
        String url = url("/track.wav");
        String path = download(url).getFilePath(url);
        // The player is stopped before the service is destroyed, matching Host's rule that a
        // service is destroyed once nothing holds it.
        player.pause().stop();
        Host.destroy(AudioCacheService.class);
        Host.pump();
        // The cache must have been written to this file in the app's files directory by the time
        // the service is destroyed.
        assertTrue(new File(app.getFilesDir(), "Audio184205_cache.dat").exists());

        // Host.start clears its services, so this is a new AudioCacheService instance whose marks
        // can only come from the saved file.
        Host.start();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getFilePath(url));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.getStatus(url));
    }

    @Test
    public void withThePlayerOpenACachedFileRemovedFromStorageLosesItsMark() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio184205> player = Host.start();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Playlist playlist = Host.service(AudioService.class).getPlaylist();
        File kept = mark(cache, playlist.getUrl(0), "kept.wav");
        File removed = mark(cache, playlist.getUrl(1), "removed.wav");
        assertTrue(removed.delete());

        // After this stop and restart with the player open, the URL whose file was deleted must
        // lose its mark while the other keeps it.
        player.pause().stop().restart().resume();
        Host.pump();

        assertTrue(kept.exists());
        assertTrue(cache.isCached(playlist.getUrl(0)));
        assertFalse(cache.isCached(playlist.getUrl(1)));
    }

    /** Marks a URL as cached in the given file, as a finished download does. */
    private File mark(AudioCacheService cache, String url, String name) throws Exception {
        // Creates an empty file under the cache directory, making parent folders first in case the
        // directory is not there yet. It then sets the path and the available flag directly.
        File file = new File(cache.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setFilePath(url, file.getPath());
        cache.setAvailable(url, true);
        return file;
    }

    private AudioCacheService download(String url) throws Exception {
        // Starts the download and pumps until nothing more is started, then returns the live
        // service so its state can be read.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        Host.pump();
        return Host.service(AudioCacheService.class);
    }

    /** Hands each started intent to its service, as Host.pump() does, without waiting for the work. */
    private void deliverStartedIntents() throws Exception {
        Intent intent;
        // Each intent goes straight to onStartCommand. Unlike Host.pump, nothing here idles the
        // main looper or the service loopers, so the caller decides when the work goes on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length matches the body exactly, and try-with-resources closes the body so
        // the exchange completes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

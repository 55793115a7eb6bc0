/*
 * Runs each download on the IntentService's single worker thread, so queued downloads wait their
 * turn, while onStartCommand runs on the main thread as each intent arrives. The two volatile
 * fields link them: the worker publishes the URL it is fetching, and a matching cancel sets the
 * flag that the copy loop polls. onHandleIntent streams the HTTP body into the target file, then
 * reports the outcome through broadcast().
 */
package com.tallador.SubmarineSoundsLite;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads the FROM_URI extra to the TO_PATH extra, one download at a time, and reports it with the
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts, which carry both extras and AUTOPLAY.
 * A reply whose MIME type is in the UNACCEPTABLE_MIME_TYPES extra is an error. A CANCEL intent for the
 * URL being downloaded stops it; it takes effect in onStartCommand.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.tallador.SubmarineSoundsLite.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.tallador.SubmarineSoundsLite.extra.ERROR_MESSAGE";

    /**
     * Volatile because onStartCommand sets them on the main thread while the worker downloads.
     */
    private volatile String downloadingUrl;
    /**
     * Reset at the start of each download and set only by a cancel whose URL equals
     * downloadingUrl.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here, before it is queued, because the worker is busy with the
        // download it targets and would reach the queued intent only afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Only the download in progress is stopped; with nothing downloading, downloadingUrl
            // is null and the cancel does nothing, and a queued download of the same URL still
            // runs.
            if (url != null && url.equals(downloadingUrl)) {
                cancelled = true;
            }
        }
        // Every intent, cancels included, is still queued; onHandleIntent then drops the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // cancellation is handled in onStartCommand
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // The flag is cleared before the URL is published, so a cancel arriving right after
        // publication is not wiped out.
        cancelled = false;
        downloadingUrl = from;
        broadcast(BROADCAST_DOWNLOADING, from, to, autoplay, null);
        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // Any status but 200 takes the error path below, which deletes the file and broadcasts
            // ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
            }
            String type = connection.getContentType();
            // Keeps the bare MIME type: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing type becomes an empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + from);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy once the read
                // in progress returns, at most one 8192-byte buffer later.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download leaves no partial file behind.
            if (cancelled) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, from, to, autoplay, null);
            } else {
                broadcast(BROADCAST_DOWNLOADED, from, to, autoplay, null);
            }
        } catch (IOException e) {
            // Removes any partial file; if the file was never created this does nothing.
            file.delete();
            broadcast(BROADCAST_ERROR, from, to, autoplay, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared so that a cancel arriving between downloads matches nothing.
            downloadingUrl = null;
        }
    }

    private void broadcast(String action, String from, String to, boolean autoplay, String error) {
        Intent resultIntent = new Intent(action);
        // Receivers' intent filters must list the DEFAULT category, since every category on the
        // intent has to appear in the filter.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        resultIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // Only ERROR calls carry a message; the other outcomes pass null.
        if (error != null) {
            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        }
        sendBroadcast(resultIntent);
    }
}

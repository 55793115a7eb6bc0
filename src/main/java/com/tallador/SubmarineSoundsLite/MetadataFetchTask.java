package com.tallador.SubmarineSoundsLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's figures from its server's status page, the server root's /7.html, whose
 * body holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". The result, or the error with the stream URL, goes to the callback on the main thread.
 */
final class MetadataFetchTask extends InfoTask<String, StreamMetadata> {

    interface Callback {
        void onMetadataLoaded(StreamMetadata streammetadata);

        void onMetadataError(String streamUrl, int error);
    }

    /** The status page could not be read. */
    static final int ERROR_NO_PAGE = -1;
    /** The status page does not hold the figures. */
    static final int ERROR_BAD_PAGE = -3;

    private final Callback callback;
    private String streamUrl;
    private int error;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Kept so the error callback on the main thread can name the stream.
        streamUrl = params[0];
        String page;
        try {
            URL url = new URL(streamUrl);
            // Scheme, host and port stay the same, and the stream's path and query are replaced. A
            // port of -1 means the scheme's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
                    url.getPort(), "/7.html").openConnection();
            // The server sends the status page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The whole body is decoded as UTF-8.
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure to connect or read gives ERROR_NO_PAGE and a null result.
            error = ERROR_NO_PAGE;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_BAD_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            callback.onMetadataLoaded(metadata);
        } else {
            callback.onMetadataError(streamUrl, error);
        }
    }

    /**
     * Parses the status page's body, or returns null when it has no such figures. The server's
     * max listeners is both the limit the current count is shown against and the maximum line.
     */
    private static StreamMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // This also fails when "</body>" is missing, since indexOf then returns -1.
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // For example, "12,1,40,100,35,128,Artist, Song" gives seven fields, the last being
        // "Artist, Song". A body with fewer than six commas fails.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The status field is parsed too, and the unique listeners field, fields[4], is never
            // read.
            int listeners = Integer.parseInt(fields[0].trim());
            int online = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new StreamMetadata(fields[6].trim(), online, listeners, maxListeners, peakListeners,
                    maxListeners, bitrate);
        } catch (NumberFormatException e) {
            // Any figure that is not an integer, including a blank one, rejects the whole page.
            return null;
        }
    }
}

package com.tallador.SubmarineSoundsLite;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web from its URL and hands them to the callback on the main
 * thread; null when the file has none or can't be read.
 */
final class UrlLoadTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    UrlLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only the first URL is read; with none, the index error is caught and gives null. The
            // header map selects the overload that opens network URLs.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}

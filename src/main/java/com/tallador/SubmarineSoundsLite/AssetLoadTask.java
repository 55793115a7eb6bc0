package com.tallador.SubmarineSoundsLite;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged as an asset and hands them to the callback on the main
 * thread; null when the file has none or can't be read. The descriptor is closed when done.
 */
final class AssetLoadTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Both the descriptor and the retriever are closed on every path, including a failed read.
        try (AssetFileDescriptor fd = params[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length pick the asset's bytes out of the packaged file the descriptor
            // points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Unreadable data also surfaces as a runtime exception; either way the callback gets
            // null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread and is called for a null result too.
        callback.onTrackInfoLoaded(trackInfo);
    }
}

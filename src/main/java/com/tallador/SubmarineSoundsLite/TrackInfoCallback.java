package com.tallador.SubmarineSoundsLite;

/**
 * Receives a track's tags on the main thread; the info is null when the file has none.
 */
interface TrackInfoCallback {
    /**
     * Implementations must handle a null argument.
     */
    void onTrackInfoLoaded(TrackInfo trackinfo);
}

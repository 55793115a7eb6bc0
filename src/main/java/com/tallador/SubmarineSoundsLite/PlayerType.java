package com.tallador.SubmarineSoundsLite;

/**
 * How the audio player plays its tracks.
 */
public enum PlayerType {
    /**
     * STREAM is also the fallback when no player type is stored.
     */
    STREAM
}

package com.tallador.SubmarineSoundsLite;

/**
 * The figures a stream server publishes on its status page: whether the source is online, the
 * listener counts, the bitrate in kbps and the song title. empty() stands for no figures.
 */
final class StreamMetadata {
    /**
     * Every field is final, so empty() can hand out this one shared instance. Its title is ""
     * rather than null, and every count is 0.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String title;
    final int online;
    final int listeners;
    final int listenersLimit;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    StreamMetadata(String title, int online, int listeners, int listenersLimit, int peakListeners,
                   int maxListeners, int bitrate) {
        this.title = title;
        this.online = online;
        this.listeners = listeners;
        this.listenersLimit = listenersLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}

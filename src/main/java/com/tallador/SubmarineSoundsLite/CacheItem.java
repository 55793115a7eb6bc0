package com.tallador.SubmarineSoundsLite;

import java.io.Serializable;

/**
 * The cache's record of one URL: the file it is kept in, whether that file is downloaded, what is
 * happening to it and the position to resume it from.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed id keeps saved caches loading as long as field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public boolean available;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    /**
     * Empty rather than null, so a file name can be taken for an item never given a path.
     */
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}

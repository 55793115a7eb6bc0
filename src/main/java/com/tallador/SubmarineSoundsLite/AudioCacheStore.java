package com.tallador.SubmarineSoundsLite;

/**
 * A cache of downloaded tracks, keyed by their URL.
 */
public interface AudioCacheStore {
    CacheItem getItem(String key);

    void setListener(CacheListener listener);

    /**
     * True for any key with a record, downloaded or not; isCached tells whether the file is there.
     */
    boolean containsItem(String key);

    /**
     * Whether the item's file has been downloaded.
     */
    boolean isCached(String key);

    String getCacheDirectory();

    CacheItem.CacheItemStatus getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    /**
     * The progress is the position to resume from.
     */
    void setProgress(String key, int progress);

    void setStatusWithProgress(String key, int progress, CacheItem.CacheItemStatus status);

    /**
     * Status changes are all the listener hears of.
     */
    void setStatus(String key, CacheItem.CacheItemStatus status);

    void setFilePath(String key, String path);

    /**
     * A path in the cache directory to download the URL to.
     */
    String generatePath(String from);

    void setAvailable(String key, boolean value);
}

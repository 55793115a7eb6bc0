package com.tallador.SubmarineSoundsLite;

/**
 * Told of every status change of a cache item.
 */
public interface CacheListener {
    /**
     * AudioCacheMap passes the cache key, the URL, as the first argument.
     */
    void onStatusChanged(String filePath, CacheItem.CacheItemStatus status);
}

/*
 * Keeps one CacheItem per URL in a HashMap. Reads never add entries: getItem hands back a fresh
 * empty item for an unknown key. Every setter goes through item(), which first creates and stores
 * the entry. Only status changes reach the listener; setStatusWithProgress reaches it through
 * setStatus. The whole map crosses a Parcel as one serialized HashMap, so CacheItem must stay
 * Serializable.
 */
package com.tallador.SubmarineSoundsLite;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache store: a map from URL to CacheItem. It is handed between the cache service and its
 * saver and loader as a Parcelable; its items are what is saved to a file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Setters called on EMPTY change the one map that every holder of EMPTY sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Reads back the single serialized map that writeToParcel writes, so the two must stay
            // in step.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-private so that AudioCacheSaver can write the bare map straight to its file.
     */
    final HashMap<String, CacheItem> items;
    /**
     * Not parcelled, so a copy rebuilt from a Parcel starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * The item of the key, added when the cache has none yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item for an unknown key isn't stored, so changing its fields leaves the cache
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // False for an unknown key, because a new CacheItem starts unavailable.
        return getItem(key).available;
    }

    @Override
    public String getCacheDirectory() {
        // A folder named audio_cache in the app's external files directory; nothing here creates
        // it.
        return new File(AndromoApplication.getContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    @Override
    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getFileName(String key) {
        // For an unknown key the path is "", so the name is "" too.
        return new File(getFilePath(key)).getName();
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        item(key).progress = progress;
        // Progress is stored before the listener hears of the new status.
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        item(key).status = status;
        // The listener receives the URL key.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * The file is named by the URL's hash, which keeps URLs apart, and its last segment, which keeps
     * the file type.
     */
    @Override
    public String generatePath(String from) {
        String name = Uri.parse(from).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(from.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    @Override
    public void setAvailable(String key, boolean value) {
        item(key).available = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the items are written; the listener isn't.
        dest.writeSerializable(items);
    }
}

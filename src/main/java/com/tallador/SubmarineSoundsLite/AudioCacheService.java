/*
 * Runs an Android service that owns a map of audio cache items and coordinates three worker
 * services: FileDownloader for downloads, and AudioCacheSaver and AudioCacheLoader for writing and
 * reading the map. Requests arrive as start intents in onStartCommand or as direct calls to its
 * public methods. Each worker reports back by broadcast to one of three receivers registered in
 * onCreate, which update item statuses and re-broadcast the outcome under this service's own
 * actions. Every status change in the map is also broadcast through a listener wrapper that
 * forwards it to an optional outside CacheListener. Saves and loads are tracked by file name so
 * duplicates are dropped, and a load of a file still being saved waits for that save to report
 * back.
 */
package com.tallador.SubmarineSoundsLite;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.tallador.SubmarineSoundsLite.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that keeps a local cache of downloaded audio files.
 * <p/>
 * Downloads are requested with ACTION_DOWNLOAD intents carrying the FROM_URI extra and are handed to the
 * FileDownloader service. Items can be removed with ACTION_DELETE, and the cache itself can be saved and
 * loaded with ACTION_SAVE_CACHE and ACTION_LOAD_CACHE.
 * <p/>
 * Changes are reported by broadcasts: BROADCAST_STATUS_CHANGE for every status change of an item, and
 * BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_SAVED,
 * BROADCAST_LOADED, BROADCAST_CANCELLED and BROADCAST_ERROR for the individual events.
 *
 * @see FileDownloader
 * @see Intent
 * @see BroadcastReceiver
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * The action used to start this service.
     */
    public static final String ACTION_START = "com.tallador.SubmarineSoundsLite.AudioCache.action.START";
    /**
     * The action used to send this service a request to save the AudioCache. The service takes the FILENAME extra.
     */
    public static final String ACTION_SAVE_CACHE = "com.tallador.SubmarineSoundsLite.AudioCache.action.SAVE_CACHE";
    /**
     * The action used to send this service a request to load the AudioCache. The service takes the FILENAME extra.
     */
    public static final String ACTION_LOAD_CACHE = "com.tallador.SubmarineSoundsLite.AudioCache.action.LOAD_CACHE";
    /**
     * The action used to request the service to set an item. It is accepted but not handled.
     */
    public static final String ACTION_SET_ITEM = "com.tallador.SubmarineSoundsLite.AudioCache.action.SET_ITEM";
    /**
     * The action used to request that the service download an item. The service takes the FROM_URI, OVERWRITE
     * and AUTOPLAY extras.
     */
    public static final String ACTION_DOWNLOAD = "com.tallador.SubmarineSoundsLite.AudioCache.action.DOWNLOAD";
    /**
     * The action used to send this service a file delete request. The service takes the FROM_URI extra.
     */
    public static final String ACTION_DELETE = "com.tallador.SubmarineSoundsLite.AudioCache.action.DELETE";
    /**
     * Status change broadcast when an item is downloading.
     */
    public static final String BROADCAST_DOWNLOADING = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.DOWNLOADING";
    /**
     * Status change broadcast when an item is downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast when saving or loading the cache was cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.CANCELLED";
    /**
     * Status change broadcast when an item was deleted.
     */
    public static final String BROADCAST_DELETED = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.DELETED";
    /**
     * Status change broadcast when the entire cache is saved.
     */
    public static final String BROADCAST_SAVED = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.SAVED";
    /**
     * Status change broadcast when the entire cache is loaded.
     */
    public static final String BROADCAST_LOADED = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.LOADED";
    /**
     * Broadcast when an error occurs.
     */
    public static final String BROADCAST_ERROR = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.ERROR";
    /**
     * Broadcast when the status of a cache item changes.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * broadcast when a file was found already in the cache
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.tallador.SubmarineSoundsLite.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra key for Intent transmissions. It identifies the status of the file.
     */
    public static final String EXTRA_STATUS = "com.tallador.SubmarineSoundsLite.extra.STATUS";
    /**
     * Extra key for Intent transmissions. It identifies the URL to download from.
     */
    public static final String EXTRA_FROM_URI = "com.tallador.SubmarineSoundsLite.extra.FROM_URI";
    /**
     * Extra key for Intent transmissions. It identifies the path to download to.
     */
    public static final String EXTRA_TO_PATH = "com.tallador.SubmarineSoundsLite.extra.TO_PATH";
    /**
     * Extra key for Intent transmissions. It identifies the file concerned.
     */
    public static final String EXTRA_FILE = "com.tallador.SubmarineSoundsLite.extra.FILE";
    /**
     * Extra for the acceptable MIME types
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.tallador.SubmarineSoundsLite.extra.ACCEPT_HEADER";
    /**
     * Extra for the unacceptable MIME types
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tallador.SubmarineSoundsLite.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Extra for specifying whether the file should be automatically played.
     */
    public static final String EXTRA_AUTOPLAY = "com.tallador.SubmarineSoundsLite.extra.AUTOPLAY";
    /**
     * Extra for specifying whether to overwrite an existing file.
     */
    public static final String EXTRA_OVERWRITE = "com.tallador.SubmarineSoundsLite.extra.OVERWRITE";
    /**
     * Extra key for Intent transmissions. It identifies file a file path or name.
     */
    private static final String EXTRA_FILENAME = "com.tallador.SubmarineSoundsLite.extra.FILENAME";
    /**
     * Extra for receiving errors
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.tallador.SubmarineSoundsLite.extra.ERROR_MESSAGE";
    /**
     * Extra for receiving AudioCache objects.
     */
    private static final String EXTRA_AUDIO_CACHE = "com.tallador.SubmarineSoundsLite.extra.AUDIO_CACHE";
    /**
     * Cache file used when no FILENAME extra is given.
     */
    private static final String CACHE_FILENAME = "com.tallador.SubmarineSoundsLite_cache.dat";
    /**
     * File name of the last successful load, set only by the loader receiver; onDestroy saves the
     * map back to it, and while it stays empty that final save does nothing because saveCache
     * rejects empty names.
     */
    String loadedFileName = "";
    /**
     * Load request parked while a save of the same file name is in flight; any saver outcome
     * starts it through loadCache, and it is cleared once that load is started or completes.
     */
    String pendingFileName = "";
    /**
     * The item map that every delegating method reads; a completed load replaces the whole
     * instance with the one from the loader broadcast, and onDestroy sets it to null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Optional outside listener; the wrapper installed on the map reads this field on every
     * change, so setListener takes effect at once and still applies after a load replaces the map.
     */
    private CacheListener cacheListener;
    /**
     * The saving pair describes the save in flight: savingFileName blocks a second save of the
     * same name and is what saver broadcasts must match, while saving is consulted only by
     * loadCache to decide whether to park a load.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * The loading pair mirrors the saving pair for the loader: loadingFileName blocks a second
     * load of the same name and is matched against loader broadcasts.
     */
    private boolean loading;
    private String loadingFileName;

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        // Replaces a null map or the EMPTY constant with a new map, so the listener below is never
        // attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is first sent as a STATUS_CHANGE broadcast and then handed to the
        // outside listener, if one is set; the loader receiver installs the same wrapper on each
        // newly loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String filePath, CacheItemStatus status) {
                broadcastStatusChange(filePath, status);
                if (cacheListener != null) {
                    cacheListener.onStatusChanged(filePath, status);
                }
            }
        });
        // The null checks keep a receiver from being registered twice; each one is matched by an
        // unregister in onDestroy, which also nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts carrying the default category, as
            // those built in this class do, still match, because every category on an intent must
            // be in the filter.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerLocalReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerLocalReceiver(saverReceiver, saverIntentFilter);
            // Registering the saver receiver starts with no save in flight, so no stale name can
            // block saveCache or swallow a reply.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerLocalReceiver(loaderReceiver, loaderIntentFilter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * From TIRAMISU on, receivers registered at runtime take an export flag, and
     * RECEIVER_NOT_EXPORTED limits them to broadcasts sent from within this app; older versions
     * use the two-argument overload, which has no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public final CacheItem getItem(String path) {
        // Once onDestroy has nulled the map, lookups return CacheItem.empty() without touching it.
        return cache != null ? cache.getItem(path) : CacheItem.empty();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // ACTION_START only needs the service to be running, and onCreate has already run by now,
        // so its branch is empty.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty FILENAME extra falls back to CACHE_FILENAME, so a bare save or
            // load intent always names a file.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = CACHE_FILENAME;
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = CACHE_FILENAME;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUrlString = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extras are absent; a null FROM_URI is turned
            // away inside download.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUrlString, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUrlString = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean results of download and deleteItem are dropped here, so intent callers
            // learn the outcome only from broadcasts.
            deleteItem(fromUrlString);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service to replay these commands.
        return Service.START_NOT_STICKY;

    }

    @Override
    public boolean onUnbind(final Intent intent) {

        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the map is nulled, so no worker broadcast reaches a
        // receiver that reads cache without a null check.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here matters for the save below: a save of loadedFileName
            // still in flight would otherwise make saveCache skip it as a duplicate.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The save has to run while cache is still set, since saveCache does nothing with a null
        // map; if no load ever completed, loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * The status travels as the enum constant's name string under EXTRA_STATUS, with the item key
     * under EXTRA_FILE; the listener wrapper calls this for every change the map reports.
     */
    final void broadcastStatusChange(String filePath, CacheItemStatus status) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_STATUS_CHANGE);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        downloadIntent.putExtra(EXTRA_FILE, filePath);
        sendBroadcast(downloadIntent);

    }

    /**
     * Set a listener for when a file is downloaded or the status changes.
     * Note: This replaces any current listener.
     *
     * @param listener The object to call when the downloaded status of the cache changes.
     *                 Specify null for no listener. This will be your class in most cases.
     */
    @Override
    public final void setListener(CacheListener listener) {
        // The wrapper looks this field up on each change, so replacing or clearing it needs no
        // re-wiring of the map.
        this.cacheListener = listener;
    }

    @Override
    public final boolean containsItem(String key) {
        // The delegating methods from here on follow one rule: with a map they pass straight
        // through, and after onDestroy getters return false, an empty string or NONE while setters
        // do nothing.
        return cache != null ? cache.containsItem(key) : false;
    }

    @Override
    public final boolean isCached(String path) {
        return cache != null ? cache.isCached(path) : false;
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItemStatus getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }

    }

    @Override
    public final void setStatusWithProgress(String key, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatusWithProgress(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setFilePath(String key, String path) {
        if (cache != null) {
            cache.setFilePath(key, path);
        }
    }

    @Override
    public final String generatePath(String from) {
        return cache != null ? cache.generatePath(from) : "";
    }

    @Override
    public final void setAvailable(String key, boolean value) {
        if (cache != null) {
            cache.setAvailable(key, value);
        }
    }

    /**
     * Instruct the saver to save the cache.
     */
    final void saveCache(String fileName) {
        // A save starts only for a non-empty name, with a map present, and when that name is not
        // already being saved; for example, two SAVE_CACHE requests for c.dat before the saver
        // answers start one saver, and the second is dropped. A save under a different name is not
        // held back and takes over savingFileName, so replies for the first name stop matching.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent saverService = new Intent(this, AudioCacheSaver.class);
            // The map travels inside the intent; the cast holds because every map assigned to
            // cache in this class is an AudioCacheMap.
            saverService.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saverService.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(saverService);
        }
    }

    /**
     * Instruct the loader to load the cache.
     */
    final void loadCache(String fileName) {
        // A load is skipped when the same file name is already loading. A load of the file that is
        // being saved waits under pendingFileName, which the saver receiver starts once the save ends.
        if (saving && fileName != null && fileName.equals(savingFileName)) {
            pendingFileName = fileName;
        } else if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loaderService);
            // Starting the parked name clears it here, so the saver receiver's own reset and the
            // loader's LOADED check find nothing left to clear.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Delete a downloaded item from the cache.
     */
    public final boolean deleteItem(final String uri) {
        // Returns true once the item is cached under uri, even when its stored path is empty and
        // nothing gets deleted; it returns false for an empty uri, a null map, an uncached item,
        // or when NetworkUtils reports no network.
        boolean queued = false;
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable()) {
            if (cache.isCached(uri)) {// only allow deleting already downloaded cache
                final String toPath = cache.getFilePath(uri);
                if (toPath != null && toPath.length() > 0) {
                    final File file = new File(toPath);
                    if (file.exists()) {
                        // The task reports the deletion result through this callback, which
                        // updates the item and broadcasts the outcome.
                        DeleteFileTask.DeleteFileCallback listener =

                                new DeleteFileTask.DeleteFileCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        if (success) {
                                            // The callback runs after the task finishes, maybe
                                            // after onDestroy has nulled the cache, so it goes
                                            // through the service's null-checked setters.
                                            setAvailable(uri, false);
                                            setStatus(uri, CacheItemStatus.READY);
                                            broadcastDeleted(uri, toPath);
                                        } else {
                                            // The failure message is the unable_to_delete_file
                                            // string resource formatted with the path, and it is
                                            // sent under ERROR_MESSAGE with the uri as FILE.
                                            String message = getString(R.string.unable_to_delete_file, toPath);
                                            broadcastError(uri, message);
                                        }
                                    }
                                };
                        DeleteFileTask deleteTask = new DeleteFileTask(listener);
                        deleteTask.execute(toPath);
                    } else {
                        // The file is already gone, so the item is reset at once without running
                        // the task; the status change still goes out through the map listener, but
                        // no DELETED broadcast is sent.
                        cache.setAvailable(uri, false);
                        cache.setStatus(uri, CacheItemStatus.READY);
                    }
                }

                queued = true;
            }
        }
        return queued;
    }

    /**
     * Queues a download of from or reports it as already cached, returning true in both cases; it
     * returns false for an empty from, a null map, or when a download is needed but NetworkUtils
     * reports no network, in which case the item's status is left unchanged.
     */
    public final boolean download(String from, boolean overwrite, boolean autoPlay) {
        boolean queued = false;
        if (cache != null && from != null && from.length() > 0) {
            String to;
            // A download is needed when overwrite is set, when the item is not cached, or when its
            // recorded file no longer exists; for example, a cached item whose file was removed
            // from storage is fetched again even with overwrite false.
            if (overwrite || !cache.isCached(from) || !(new File(cache.getFilePath(from)).exists())) {
                if (NetworkUtils.isAvailable()) {
                    // QUEUED is set before the worker starts, so listeners see the item queued
                    // before FileDownloader reports DOWNLOADING.
                    cache.setStatus(from, CacheItemStatus.QUEUED);
                    File cacheDirectory = new File(cache.getCacheDirectory());
                    // mkdirs creates the directory and any missing parents; its result is ignored,
                    // since it also returns false when the directory already exists.
                    cacheDirectory.mkdirs();
                    // A new path is generated on every download and replaces any path stored for
                    // the item, and the downloader is given the value read back from the map.
                    to = cache.generatePath(from);
                    cache.setFilePath(from, to);
                    final Intent downloadService = new Intent(this, FileDownloader.class);
                    downloadService.putExtra(EXTRA_FROM_URI, from);
                    downloadService.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
                    // The downloader is asked to accept audio types and reject text/html;
                    // overwrite has already been decided by the check above, and the downloader
                    // always gets false.
                    downloadService.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadService.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    downloadService.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadService.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                    startService(downloadService);
                    queued = true;
                }
            } else {
                // The file is present and overwrite was not requested, so the item is marked READY
                // and ALREADY_IN_CACHE carries the stored path and the autoplay flag, with no
                // network needed.
                cache.setStatus(from, CacheItemStatus.READY);
                Intent downloadIntent = new Intent();
                downloadIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
                downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(from));
                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(downloadIntent);
                queued = true;
            }

        }

        return queued;
    }

    /**
     * Sent by the delete callback after the file is removed, with the uri under FROM_URI and the
     * removed path under TO_PATH.
     */
    public void broadcastDeleted(String from, String to) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DELETED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        downloadIntent.putExtra(EXTRA_TO_PATH, to);
        sendBroadcast(downloadIntent);
    }

    /**
     * Re-sent by the downloader receiver under this service's own action, carrying the same
     * FROM_URI and TO_PATH values.
     */
    void broadcastDownloading(String from, String to) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DOWNLOADING);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, from);
        downloadIntent.putExtra(EXTRA_TO_PATH, to);
        sendBroadcast(downloadIntent);
    }

    /**
     * Passes on the autoplay flag that the downloader returned alongside the source and the saved
     * path.
     */
    void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DOWNLOADED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, from);
        downloadIntent.putExtra(EXTRA_TO_PATH, to);
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(downloadIntent);
    }

    /**
     * Sent once the saver reports SAVED for the name being saved; broadcastLoaded below does the
     * same for the loader.
     */
    void broadcastSaved(String fileName) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_SAVED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(downloadIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_LOADED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(downloadIntent);
    }

    /**
     * Error broadcast with an empty FILE and no message, used when the saver, the loader or the
     * downloader reports an error without details.
     */
    final void broadcastError() {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ERROR);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(downloadIntent);
    }

    /**
     * This form keeps the message in ERROR_MESSAGE and the key in FILE, unlike the downloader
     * error path, which puts its message in FILE.
     */
    void broadcastError(String filePath, String error) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ERROR);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        downloadIntent.putExtra(EXTRA_FILE, filePath);
        sendBroadcast(downloadIntent);
    }

    /**
     * Shared by save and load cancellations, which are told apart only by the file name they
     * carry.
     */
    final void broadcastCancelled(String fileName) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_CANCELLED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(downloadIntent);
    }

    /**
     * Broadcast Receiver that listens for broadcasts from the FileDownloader service and updates the cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every branch acts only on keys the current map contains, so reports for items
            // missing from it, such as after a load replaced the map, change nothing.
            if ("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && cache.containsItem(from)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(from, CacheItemStatus.DOWNLOADING);
                    broadcastDownloading(from, to);
                }
            }

            if ("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && cache.containsItem(from)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    // Availability is set before the status, so a listener reacting to DOWNLOADED
                    // already finds the item marked available.
                    cache.setAvailable(from, true);
                    cache.setStatus(from, CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(from, to, autoplay);
                }

            } else if ("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if (from != null && from.length() > 0 && cache.containsItem(from)) {
                    // A cancelled download only changes the status, so the only broadcast it
                    // causes is the STATUS_CHANGE from the map listener.
                    cache.setStatus(from, CacheItemStatus.CANCELLED);
                }

            } else if ("com.tallador.SubmarineSoundsLite.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && cache.containsItem(from)) {

                    cache.setStatus(from, CacheItemStatus.ERROR);
                    // With a message, a new ERROR broadcast carries it; without one, the no-detail
                    // broadcastError form is used.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        // the message is passed on in the FILE extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, error);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                }
            }
        }

    }

    /**
     * Handles the saver's three outcomes the same way apart from the broadcast sent: clear the
     * save in flight, then start any parked load. For example, with c.dat being saved and a
     * LOAD_CACHE for c.dat parked, SAVED for c.dat sends SAVED, resets the flags, and loadCache
     * then starts the loader because saving is now false.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();


            if ("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Replies naming any other file are ignored, including those for a save that a
                // later save under another name has replaced.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    // saving has to be false before the parked load is retried; otherwise
                    // loadCache would park it again.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }

                }
            }

        }
    }

    /**
     * Completes or abandons the load named in loadingFileName; only LOADED changes the map, while
     * CANCELLED and ERROR just clear the load in flight and keep the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the name lets onDestroy save the map back to the file it came
                    // from.
                    loadedFileName = fileName;
                    // The whole map is replaced by the one carried in the broadcast, so items held
                    // only by the old map are gone.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The wrapper is set on the new instance, because the one installed in
                    // onCreate belongs to the replaced map.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String filePath, CacheItemStatus status) {
                            broadcastStatusChange(filePath, status);
                            if (cacheListener != null) {
                                cacheListener.onStatusChanged(filePath, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    // The flags are cleared only after LOADED goes out, so a repeat LOAD_CACHE for
                    // this name arriving before then is still treated as a duplicate.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}

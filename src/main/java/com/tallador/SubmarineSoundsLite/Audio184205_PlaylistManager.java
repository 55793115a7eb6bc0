/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands it
 * with tracks from string-array resources, saves it to an app-private file, or cancels the current
 * job, depending on the intent's action. Each outcome is reported in a broadcast. The playlist
 * result is kept in the static currentPlaylist, which all instances and the static helpers share.
 * EXPAND and SAVE act on whatever a successful LOAD or setCurrentPlaylist last put there, so one
 * of those has to come first. Every status change is written to SharedPreferences, which lets the
 * static is* helpers check progress from any context without a service instance.
 */
package com.tallador.SubmarineSoundsLite;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance.
 */
public class Audio184205_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD playlist
    public static final String ACTION_LOAD = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.LOAD";
    /**
     * Names the file to read for LOAD and the save target for EXPAND and SAVE. It is also echoed
     * back in the LOADED, NOT_LOADED, SAVED and, where known, ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or below turns off the age check in loadPlaylist. When the extra is missing,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // or e.g. ACTION_EXPAND playlist
    public static final String ACTION_EXPAND = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.EXPAND";
    /**
     * Only sent out, in EXPANDED and ERROR broadcasts. Incoming intents never have it read.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource ids default to 0 when missing. Each is passed straight to
     * Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving happens only when this flag is true and the filename is not the empty string. A
     * missing filename still passes this check, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // EXTRA_FILENAME already defined

    // or ACTION_SAVE playlist
    public static final String ACTION_SAVE = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.SAVE";
    // EXTRA_FILENAME already defined

    // or to ACTION_CANCEL playlist that is in progress
    public static final String ACTION_CANCEL = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.CANCEL";

    // SharedPreferences file name
    public static final String PREFS_NAME = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager";

    // broadcast actions, STATUS
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Every result broadcast is sent with CATEGORY_DEFAULT, so receivers' filters have to accept
     * that category.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.ERROR";
    /**
     * Holds status.name() at the time of sending, in the NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.tallador.SubmarineSoundsLite.PlaylistManager.extra.STATUS";

    /**
     * The key under which setStatus stores, and readStatus reads, the status name in the
     * PREFS_NAME preferences.
     */
    private static final String STATUS_SETTING = "STATUS";

    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The in-memory copy of the persisted status. onDestroy reads it on the main thread while the
     * worker thread writes it, which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Points at the file object for the current read or write, so that onStartCommand and
     * onDestroy on the main thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set during EXPAND so that a cancel request arriving on the main thread can stop the
     * expansion while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset here. A fresh instance starts with it false, but
     * a cancelled instance stays cancelled for every later intent it handles.
     */
    private volatile boolean cancelled = false;

    /**
     * The string passed to super names the worker thread.
     */
    public Audio184205_PlaylistManager() {
        super("Audio184205_PlaylistManager");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops a read in progress and a preparing or running expansion. A file whose write is in
     * progress is left alone while the status is SAVING, so stopping the service does not cut a
     * save short.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
                (this.playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
                        this.playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PREPARING ||
                    this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent. It is ignored.
        if (intent != null) {
            // get the action
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts, so isLoading returns true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);
                String playlistFilename = null;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = 24 * 60 * 60 * 1000;    // default to 1 day
                Playlist playlist = null;

                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, maxAgeMillis);
                // A null or empty filename goes straight to ERROR_LOADING with an error broadcast,
                // and no file is touched.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // try to load the playlist from file
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked before success, so a playlist that finished loading
                    // is thrown away if a cancel came in meanwhile. A cancelled expander left over
                    // from an earlier EXPAND on this instance also counts.
                    if (cancelled ||
                            (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        // success - send result broadcast
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // we failed - send unsuccessful result broadcast
                        Intent resultIntent = new Intent();
                        // The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the file state ended as FAILED
                        // without an exception.
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // no filename to load... that's a problem
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                String playlistId = null;
                boolean save = false;

                this.setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the else branch further down reports ERROR_EXPANDING
                // with neither filename nor id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured now because the local playlist may later be set to null
                    // or replaced, and the error broadcasts still need to name it.
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, filename "a.dat" with the flag true saves, and "" with the flag
                    // true does not.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received earlier on this instance stops the expansion before it
                    // starts.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // begin playlist expansion
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the existing playlist's metadata onto the expander so the
                                // rebuilt playlist keeps it.
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.imageName = playlist.imageName;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays are handed over side by side. The object that
                                // build returns replaces the local playlist.
                                playlist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked ahead of success, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // broadcast expansion finished
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast, so receivers can read the expanded
                            // playlist right away.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(resultIntent);
                        }
                        // save playlist after expansion
                        if (save)
                            this.savePlaylist(playlist, filename);
                    } else {
                        // expansion failed - broadcast error
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or a missing or
                // empty filename ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = null;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. Because IntentService
     * handles its queue in order, handling cancel here is the only way it can affect the job that
     * is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super below, so it is queued. onHandleIntent
            // then does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Manage load Playlist instance from file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before reading begins, so a cancel can mark it while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms in the past,
                    // age is 90,000,000, which is over the limit, so the result is STALE and null.
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the file was stale, missing, unreadable, cancelled or in the FAILED state. The
        // caller tells these apart through status.
        return playlist;
    }

    /**
     * Manage read PlaylistManager status
     * @param context
     * @return PlaylistManager status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
        // stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_SETTING))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Manage PlaylistManager setting current Playlist
     * @param currentPlaylist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Lets other code supply the playlist that later EXPAND and SAVE intents will act on.
        Audio184205_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Manage set and persist PlaylistManager status
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcasts built right after this call report the new
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_SETTING, status.name());
                // commit writes synchronously, so by the time this returns the status helpers can
                // read the new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers have to allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Manage checking whether PlaylistManager is expanding a Playlist
     * @param context
     * @return true if PlaylistManager is currently expanding a Playlist, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Manage save Playlist instance to file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any of these three cases reports an error without opening a file.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a file built from the playlist. Because status is SAVING,
            // onDestroy will not mark this one cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                DataOutputStream dataOutputStream = null;
                try {
                    try {
                        // openFileOutput with MODE_PRIVATE replaces any existing app-private file
                        // of this name.
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(dataOutputStream);
                        playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        // Rethrown after FAILED is recorded, so the outer catch reports the error
                        // once the finally block has closed the stream.
                        throw e;
                    } finally {
                        // flush and close run even after a write error, and close even when flush
                        // fails. If they throw, that IOException replaces the original one, and it
                        // is reported by the outer catch.
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        }
                    }
                    // Reached only when write, flush and close all succeeded.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

}

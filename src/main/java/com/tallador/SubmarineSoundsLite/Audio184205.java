/*
 * Drives an audio playlist screen. It builds a playlist from resource arrays or loads a saved JSON
 * copy through a playlist manager service, and shows it in a RecyclerView. Play, pause, seek,
 * skip, shuffle and repeat commands go to a bound playback service. onStart binds the playback and
 * cache services and registers three broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters, so every path that touches audioService or cacheService must cope with null until
 * the connections arrive. Playback broadcasts update the buttons, seek bar, title and a blinking
 * time, but only while the activity's playlist is compatible with the service's. Track menus set
 * ringtones after permission steps, share text, manage cached copies, and open an info dialog
 * whose data background tasks fetch and which survives recreation through the saved instance
 * state.
 */
package com.tallador.SubmarineSoundsLite;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player bar and as the adapter's track-select and track-menu
 * listener. onCreate wires the buttons to onClick, and updateListView passes this activity three
 * times to the PlaylistAdapter constructor, which calls back onTrackSelected and
 * onCreateTrackMenu.
 */
public class Audio184205 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackSelectListener,
                PlaylistAdapter.TrackMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether this activity runs
     * under the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it
     * reads true only between a configuration-retain request and the next pause.
     */
    private boolean retainingConfig;
    /**
     * True while the cache service is bound or a bind was accepted: onStart stores bindService's
     * result here, the connection callbacks set and clear it, and onStop unbinds only while it is
     * true.
     */
    private boolean cacheBound;
    /**
     * Created in onCreate; savePlaybackState reads its first fully visible row and updateListView
     * scrolls back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when that method removes the
     * item; the refresh spinner can be shown only while it is set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is saved across recreation, so an expansion still running keeps its spinner after a
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when a saved
     * playlist file exists, because refreshing re-expands that playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It is saved across
     * recreation so the dialog can come back, and while it is true onCreate loads the playlist
     * with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * The track whose info dialog is being prepared. It is saved as a parcelable so a recreated
     * activity restarts the fetch, and it is cleared once the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The background fetch behind the info dialog. Cancelling the progress dialog or destroying
     * the activity cancels it, and the result paths set it back to null.
     */
    InfoTask infoTask;
    // The stream whose status page (7.html) last failed to give figures
    volatile String lastBadStatusUrl;
    /**
     * True when a saved playlist file exists. It decides whether onCreate loads that file or
     * builds the playlist from resources, whether onStop saves the playlist, and whether onRestart
     * refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Position of this class's name in the activity_000_classes array, or -1 when absent. The
     * share actions pass it to ActivityLabels.labelFor to build a fallback text.
     */
    int classIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm; -1
     * means none. It and pendingTrackIndex are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index the pending ringtone request applies to; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * The playlist shown in the list. When compatible, it may be replaced by the service's own
     * instance, after which changes made through either side show in both.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, null until its connection arrives. The sync task, the download and
     * delete menu actions and isCachedFileAvailable read it.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheHelper;
    /**
     * Looked up again by every updateSeekBar call and set to null in onStop. A pending
     * progressUpdater run then finds it null and does not post itself again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTrackTitleText. playTrack and onStop set it to null, and updateSeekBar
     * fills the title from the service only while it is null, so the next refresh takes the new
     * track's title.
     */
    private TextView titleView;
    /**
     * Play and pause take turns: updatePlayPauseButtons makes exactly one of them visible when
     * both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved
     * across recreation and compared with the no_track string when deciding whether a stopped
     * player blanks the title.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so repeated shuffle and repeat messages update one
     * toast.
     */
    private Toast toast = null;
    /**
     * Tint for the player buttons and for shuffle or repeat while switched on. applyThemeColors
     * replaces it and inactiveTint with colours from the theme or the toolbar swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for shuffle or repeat while switched off. applyThemeColors derives it from activeTint
     * as the theme's disabled text colour.
     */
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Bound playback service; null until its connection arrives and again after onDestroy, so
     * every use is guarded by a null check or by isPlaylistActive.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that was asked for but whose connection may not have arrived. It keeps onStart
     * from binding twice, and onStop still unbinds when only this flag is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags are all true here. They gate the ringtone, notification, alarm and share rows of
     * the track menu, checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item is pinned to the toolbar or removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blinker applies to the time text; each blinker run flips it.
     */
    private boolean indicatorVisible = false;
    /**
     * Layout inflated for dialog 2. onPrepareDialog fills its rows, and onSaveInstanceState reads
     * its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is saved across recreation and reapplied
     * after the rows are filled; showTrackInfo and updateInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog rows. An empty or null value hides that row, and all six texts are
     * saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Sync task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Created with the activity on the UI thread, so runnables posted here, such as
     * showTrackInfo's dialog work, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time text between visible and invisible using indicatorVisible.
     * startBlinker posts it with the runner's delay and sets the running flag; stopBlinker removes
     * it and leaves the text visible.
     */
    private DelayedRunner blinker = new DelayedRunner( // Blinks the current time text while playback is paused
            new Runnable() {
                @Override
                public void run() {
                    // The time view is looked up lazily, so a run before the first time update
                    // does nothing.
                    if (currentTimeView != null) {
                        if (indicatorVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        indicatorVisible = !indicatorVisible;
                    }
                }
            }
    );

    /**
     * Receives the playback service. onStart and playTrack bind with this connection, and onStop
     * unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's local binder, and its reference yields the service
            // object itself, so the calls below are plain method calls on it.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // With the service known, the seek bar can be enabled and filled; a player that is
            // already paused starts the blinking time.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            // Playlist hand-over. A service with no tracks takes this activity's playlist without
            // starting it. A compatible service playlist replaces the activity's own, so both
            // share one object and the list shows its state. An incompatible non-empty service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isCompatibleWith(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the service's instance too, otherwise its rows
                    // would keep showing the old object.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A resume requested before the service arrived starts track 0 now.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons follow the stored preferences, which may differ from the modes in the
            // service's playlist.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last value, and onStop still unbinds
            // because the flag or bindRequested may be set.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, makes it work with this activity's cache file, then starts a
     * sync of the list's cache states against storage and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = cacheService;
            if ("Audio184205_cache.dat".length() > 0) {
                if (service.loadedFileName != null && service.loadedFileName.length() != 0) {
                    // Another cache file is open: switch to this activity's one
                    if (!"Audio184205_cache.dat".equals(service.loadedFileName)) {
                        // The service records this activity's file as pending while the open file
                        // is saved under its own name.
                        service.pendingFileName = "Audio184205_cache.dat";
                        service.saveCache(service.loadedFileName);
                    } else {
                        // This activity's file is already open, so nothing is left pending.
                        service.pendingFileName = "";
                    }
                } else {
                    // No file is open yet, so this activity's file is loaded directly.
                    service.loadCache("Audio184205_cache.dat");
                }
            }
            // A new sync task for each connection; onStop cancels it, and its result redraws the
            // list only when some entry changed.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio184205.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache service is gone: with cacheBound cleared, onStop does not unbind it, and
            // the helper reference is dropped.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Polls the service once a second while it plays: the seek bar and time text follow
     * getProgress, where -1 means no position and shows 0:00. It posts itself again only while
     * isPlaying is true; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getProgress();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // Brings the cache states of the playlist items in line with storage and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads the activity's playlist and
         * services from its background thread through this reference.
         */
        Audio184205 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean mounted;
                String state = Environment.getExternalStorageState();
                // Storage counts as mounted when it is mounted read-write or read-only, since a
                // cached file can still be read in either case.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mounted = false;
                } else {
                    mounted = true;
                }
                // Whether queued downloads may start now, as decided by NetworkUtils.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item matters only when the service holds a playlist
                    // compatible with ours. Otherwise an empty item is used, so no row counts as
                    // playing.
                    boolean playlistMatch = activity.playlist.isCompatibleWith(activity.audioService.getPlaylist());
                    AudioItem item;
                    if (playlistMatch) {
                        item = activity.audioService.getCurrentItem();
                    }
                    else {
                        item = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    result = false;
                    // Stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean itemIsPlaying;
                            // Rows match the current item by normalized URL keys compared ignoring
                            // case; a null URL on either side never matches.
                            if (item != null && audioItem.url != null && item.url != null) {
                                itemIsPlaying = AudioItem.normalizeKey(audioItem.url).equalsIgnoreCase(AudioItem.normalizeKey(item.url));
                            }
                            else {
                                itemIsPlaying = false;
                            }
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked available is marked unavailable when storage is
                                // not mounted or its file is gone. Example: storage mounted but
                                // the file deleted gives mounted true and the file check false, so
                                // available becomes false and the result becomes true.
                                if (cacheItem.available && !(mounted && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // A queued entry starts downloading when downloads are allowed,
                                // but only for cacheable items that are not live streams; the two
                                // false flags are passed on to the cache service's download.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.kind.isStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playlistMatch || !itemIsPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; other states leave its status
                            // unchanged. This runs whether or not the cache already holds the URL.
                            if (playlistMatch && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No playback service: only availability is checked, by the same rule as
                    // above.
                    int size = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).available
                                    && !(mounted && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The background result is a Boolean; the list is redrawn only when the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean) resultObject;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the playback service's broadcasts into UI changes. Every broadcast is ignored while
     * this activity's playlist is not the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.tallador.SubmarineSoundsLite.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.tallador.SubmarineSoundsLite.extra.STATE");
                    // The state extra must name a PlaybackState constant; any other value makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is loading: show its title, show pause, stop blinking and
                        // reset the bar and time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: reset progress, show play, stop blinking and blank the title,
                        // unless the title already shows the no_track text.
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing: refresh the bar's range and position and start the one-second
                        // progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        // Paused: show play and blink the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinker();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, whose status icons follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.tallador.SubmarineSoundsLite.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.tallador.SubmarineSoundsLite.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.tallador.SubmarineSoundsLite.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.tallador.SubmarineSoundsLite.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.tallador.SubmarineSoundsLite.broadcast.TRACK_CHANGED".equals(action)
                        && "com.tallador.SubmarineSoundsLite.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.tallador.SubmarineSoundsLite.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes results from the playlist manager: a loaded or expanded playlist replaces the
     * activity's one, a failed load starts an expansion from resources, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // reloadPlayer decides whether the service is also given the new playlist at queue
            // index 0. It is cleared when there is no service or the service holds a playlist not
            // compatible with ours.
            boolean reloadPlayer = true;
            String action = intent.getAction();
            if ("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isCompatibleWith(playlist)) {
                    reloadPlayer = false;
                }
                // Modes are read from the preferences before the playlist is replaced, so the
                // stored choices override whatever modes the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlaylistMode();
                // The manager passes its result through its static current playlist, not in the
                // intent.
                Playlist current = Audio184205_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    updateListView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again; an expanded one is not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (reloadPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    // With the new playlist in place, the bar and the blinking time are brought in
                    // line with the service.
                    updateSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isCompatibleWith(playlist)) {
                    reloadPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist current = Audio184205_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    updateListView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (reloadPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist stops whether or not a playlist
                // came back.
                hideRefreshProgress();
            } else if (!"com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Fills the info dialog fields from a track and, for streams, its metadata, then shows dialog
     * 2. The work is posted to handler so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        // Forgetting the pending fetch first means a recreated activity does not start it again.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog of the fetch is removed before the info dialog appears.
                    removeDialog(3);
                    // Without metadata only the item's title is shown, and the empty
                    // trackShoutcast hides the stream status row.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio184205.this.trackTitle = item.title;
                        Audio184205.this.trackShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title goes below the item's title after a blank line:
                        // for item title T and stream title S the text is T, separator, separator,
                        // S.
                        if (streamMetadata.getTitle().length() > 0) {
                            Audio184205.this.trackTitle = item.title + lineSeparator + lineSeparator + streamMetadata.getTitle();
                        }
                        else {
                            Audio184205.this.trackTitle = item.title;
                        }
                        // Stream status block, one entry per line: online or offline, current
                        // listeners out of the limit, peak, maximum and bitrate, each from a
                        // formatted string resource.
                        Audio184205.this.trackShoutcast = (streamMetadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, streamMetadata.listeners, streamMetadata.listenersLimit) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // This path has no tags, so the artist, album and year rows are hidden.
                    Audio184205.this.trackArtist = "";
                    Audio184205.this.trackAlbum = "";
                    Audio184205.this.trackYear = "";
                    Audio184205.this.trackDescription = item.description;
                    Audio184205.this.trackInfoScrollY = 0;
                    Audio184205.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which copies these fields into
                    // the dialog layout.
                    showDialog(2);
                }
            });
        }
    }

    // The loader has delivered, so like showTrackInfo the pending fetch is forgotten and a rotation
    // does not start it again.
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // Tags may be missing (null) or padded with blanks; a blank tag then hides its line.
    void formatTrackInfo() {
        trackArtist = trackArtist != null ? trackArtist.trim() : "";
        trackAlbum = trackAlbum != null ? trackAlbum.trim() : "";
        trackYear = trackYear != null ? trackYear.trim() : "";
    }

    // A newly shown track info opens scrolled to the top.
    void updateInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Only SHUFFLE gets the active tint, keeping its current drawable; SEQUENTIAL and any other
     * mode set the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play mode to the activity's playlist and to the service's one, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String message) {
        // shuffleOrderCopied records whether the activity's shuffle order was copied into the
        // service's playlist. When it wasn't, the service shuffles on its own.
        boolean shuffleOrderCopied = false;
        if (playlist != null) {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                // Turning shuffle on reshuffles the activity's playlist on every call.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A copy is taken so the two playlists do not share one list. Example: our
                    // order of 10 with a service playlist of 10 items is copied; with 12 service
                    // items the sizes differ and the service shuffles on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffleOrderCopied = true;
                }
                if (!shuffleOrderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playMode);
        // The same preferences file and key are read back by getPlaylistMode; commit writes them
        // before returning.
        SharedPreferences sharedPreferences = getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        // Options-menu changes pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable with the inactive tint; ONE_TRACK shows
     * the repeat-one drawable and ALL_TRACKS the plain one, both ending with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the icon, stores it
     * under REPEAT_MODE for getRepeatMode, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the share text for a track: title, then album, artist and year in brackets with
     * missing parts skipped, then the URL, all wrapped in the listening_to string. Example: title
     * Dive, artist Crew, year 1999, a URL u and no album give Dive (Crew, 1999) u. With no title
     * only the URL is used.
     */
    private String formatTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The URL follows after a space whenever the item has one, even when no bracket
                // part was added.
                if (item.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        // A null item still yields the listening_to string with an empty part, so the result is
        // never empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Last step before setting a ringtone: with storage write permission granted it starts
     * SetRingtoneService at once; otherwise it asks, after a rationale dialog when the platform
     * says one is due. The code and index are stored first because the answer arrives later in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the ringtone code itself, so
                                // onRequestPermissionsResult can tell the three types apart.
                                ActivityCompat.requestPermissions(Audio184205.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes map to types: 1 ringtone, 2 notification, 3 alarm; any other code does
            // nothing, and the pending pair is cleared either way.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks through a dialog to open the system screen that lets this package change system
     * settings. That screen returns with request code 50, and onActivityResult moves on to the
     * storage step if access was granted; negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tallador.SubmarineSoundsLite"));
                        Audio184205.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.LOAD", null, this, Audio184205_PlaylistManager.class);
        loadIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.FILENAME", "Audio184205_playlist.json");
        loadIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows pause only when the service plays this activity's playlist, and play otherwise. For
     * example, while the service plays another playlist, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * service's path for it; the sync task calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A null URL gives false, so such a stream is never fetched; while no status page has failed
     * yet (lastBadStatusUrl null), every non-null URL differs.
     */
    private boolean differsFromLastBadStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With a service playlist, the new one is checked against it and given the service's
            // current track and state; without one it is handed over directly.
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean same;
                // same is true when the activity's playlist is the service's object or equals it
                // field by field, items and shuffle order included; then no index search is
                // needed.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = EqualsUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && EqualsUtil.equal(servicePlaylist.key, current.key)
                            && EqualsUtil.equal(servicePlaylist.source, current.source)
                            && EqualsUtil.equal(servicePlaylist.folder, current.folder)
                            && EqualsUtil.equal(servicePlaylist.playMode, current.playMode)
                            && EqualsUtil.equal(servicePlaylist.defaultPlayMode, current.defaultPlayMode)
                            && EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsUtil.equal(servicePlaylist.defaultRepeatMode, current.defaultRepeatMode)
                            && EqualsUtil.equal(servicePlaylist.items, current.items)
                            && EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                if (!same) {
                    // An incompatible service playlist is left untouched and nothing is handed
                    // over.
                    if (!servicePlaylist.isCompatibleWith(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the item the service reports as
                    // current. Otherwise the current item is searched in the new playlist, first
                    // by equals and then by URL ignoring case. Example: the service plays u.mp3,
                    // found at position 5, so index becomes 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; when the track is not found (-1) the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, which the list rows
                // show.
                newPlaylist.state = audioService.getState();
            }
            // The service then uses the new playlist from queue index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Reuses one toast, creating it on first use; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the tints and applies them to the player controls. A colour of -1 means none was
     * given, so activeTint comes from the toolbar theme's text colour; otherwise the given colour
     * is used. inactiveTint is the theme's disabled text colour for activeTint, or activeTint
     * itself when the theme attribute is missing.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, themeId));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeAttrs.getDisabledTextColor(ThemeAttrs.createThemedContext(this, themeId), activeTint);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon set the tint that matches the mode.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeTint);
        }
    }

    /**
     * Checks a track, then hands it to SetRingtoneService as ringtone, notification or alarm
     * sound. It needs storage mounted read-write, a playlist and a valid index; live streams are
     * refused, and ringtones are refused on devices without telephony. Each refusal shows a long
     * toast instead.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.tallador.SubmarineSoundsLite.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.tallador.SubmarineSoundsLite.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.tallador.SubmarineSoundsLite.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track: marks it current and, when the adapter has an item there and the service
     * exists, hands over the playlist and sends the play action with the TRACK_INDEX extra.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the next updateSeekBar take the new track's title from the
            // service.
            titleView = null;
            // If the connection was lost, binding again with the same intent brings the service
            // back; otherwise the bar is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Name of a ringtone type for messages; only the three RingtoneManager types are accepted, any
     * other throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty playlist with
     * this activity's key, source, default modes and owner becomes the manager's current playlist,
     * then EXPAND fills it from the arrays and saves it to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio184205_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio184205/playlist_658857_629005_184205";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.defaultPlayMode = getPlaylistMode();
        builder.defaultRepeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio184205_PlaylistManager.setCurrentPlaylist(builder.build());
        // The intent carries only the resource ids of the four arrays.
        expandIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184205_track_files);
        expandIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184205_track_titles);
        expandIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184205_track_descriptions);
        expandIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184205_track_types);
        expandIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.FILENAME", "Audio184205_playlist.json");
        expandIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation and
     * later comparisons.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows the current playlist: creates the adapter the first time and swaps its playlist later,
     * scrolls back to the row saved by savePlaybackState, and handles a pending resume.
     */
    private void updateListView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listTopIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listTopIndex);
                }
            }
            // A pending resume starts track 0 only when the service is still loading or is paused
            // on a different playlist; either way the request is cleared.
            if (resumePending && playlist != null && audioService != null) {
                boolean compatible = playlist.isCompatibleWith(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !compatible)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE preference decides, with OFF when nothing was stored; a stored name
     * that is not a RepeatMode makes valueOf throw. The fallbacks below apply only when no mode
     * was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getStoredRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The stored PLAYLIST_MODE preference decides, with SEQUENTIAL when nothing was stored; the
     * same valueOf rule and fallbacks apply.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getStoredPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row for updateListView
     * to scroll back to, plus the playlist's state and current index. Nothing is stored before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                // No row fully visible gives -1, which is saved as 0.
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout: the service exists and holds a playlist compatible with this one.
     * Playback broadcasts, the seek bar and the pause button depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isCompatibleWith(audioService.getPlaylist());
    }

    /**
     * Before API level M no special access is needed, so the result is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate progress view in place of the refresh item; without the item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Cancels the pending blink and clears the running flag so startBlinker can post again, then
     * leaves the time visible. Without the time view nothing is cancelled.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            DelayedRunner runner = blinker;
            runner.handler.removeCallbacks(runner.runnable);
            runner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the refresh icon and drops any remembered spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fills the seek bar from the service. The bar is looked up each time because onStop clears
     * it, and it is disabled when there is no service or the playlist is not active. With a track,
     * the maximum is the duration, position and total time are shown (-1 shows 0:00), and the
     * updater is posted while playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is read from the service only when the view reference was cleared, as
                // playTrack and onStop do.
                if (titleView == null) {
                    setTrackTitleText(audioService.getTrackTitle());
                }
                int position = audioService.getProgress();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags seek, and only while this
            // playlist is active, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Used when playback stops: bar to 0 and time to 0:00, looking the bar up if needed.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The playlist reaches the manager through its static current playlist, since the SAVE intent
     * carries only the file name; it is set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.action.SAVE", null, this, Audio184205_PlaylistManager.class);
        saveIntent.putExtra("com.tallador.SubmarineSoundsLite.PlaylistManager.extra.FILENAME", "Audio184205_playlist.json");
        Audio184205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The running flag keeps a second call from posting the blink twice.
     */
    private void startBlinker() {
        if (blinker != null) {
            DelayedRunner runner = blinker;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.delay);
                runner.running = true;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; leaving the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // A negative index from the adapter is ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Builds the long-press menu for a track. Each entry's group id selects the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the track index, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, and info needs a
     * non-null item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only under the "material" theme, as judged by the shared
     * themeChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. With access granted, the stored request moves on to the
        // storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the playlist to the service and plays its current track, or 0 without
                // a playlist, with PLAYER_TYPE 0; without a service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent actionIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    actionIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    actionIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);
                    return;
                }
                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while this playlist is active; otherwise
                // only the activity's playlist cursor moves and the list is redrawn.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs a track menu action: the item id is the track index and the group id the action. An id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need the right to change system settings,
                // then storage write permission; both steps carry the code and index along.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, index);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, index);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, index);
                            break;
                        }
                    }
                    break;
                // Share sends the formatted track label as plain text; an empty label would be
                // replaced by one built from this activity's label.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = formatTrackLabel(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityLabels.labelFor(this, classIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                // Info records the track and shows the progress dialog; onPrepareDialog(3) then
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable non-stream track, 11 with autoplay and 12
                // without, through the bound cache service or, when it is unbound, a DOWNLOAD
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.tallador.SubmarineSoundsLite.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            break;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.tallador.SubmarineSoundsLite.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            break;
                        }
                    }
                    break;
                // Group 13 cancels a download, sending CANCEL to FileDownloader only when the
                // track's status is DOWNLOADING.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String url = audioItem.url;
                            if (service.cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheItemStatus status = service.cache.getStatus(url);
                                if (status != CacheItem.CacheItemStatus.QUEUED && status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.tallador.SubmarineSoundsLite.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.FROM_URI", url);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Groups 16 and 17 pause or stop, only when this playlist is active and the track
                // is playable.
                case 16:
                    if (audioService != null && playlist != null &&
                            (playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isPlayableAt(index))) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            (playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isPlayableAt(index))) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds to 0. An active playable track is also sought in the service;
                // in both cases the cache's stored progress is reset when the cache service is
                // bound, and the list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionChanged = false;
                        if (playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isPlayableAt(index)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            positionChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            positionChanged = true;
                        }
                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.tallador.SubmarineSoundsLite.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                            break;
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the screen, restores saved state and starts getting a playlist: loading a saved file
     * through the manager, building one from resources, or waiting for a manager that is already
     * at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean restoreTrackInfo;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio184205_activity_title);

        // The control bar is inflated from its stub; View.NO_ID keeps the id from the inflated
        // layout rather than replacing it.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among activity_000_classes, whose names are relative to the package: an
        // entry X matches packageName.X.
        if (classIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClass = this.getClass().getName();
            String prefix = getPackageName() + ".";
            boolean found = false;
            for (int i = 0, ccount = classNames.length; i < ccount; ++i) {
                if (myClass.equals(prefix + classNames[i])) {
                    found = true;
                    classIndex = i;
                    break;
                }
            }
            if (!found) {
                classIndex = -1;
            }
        }

        // Restores the info dialog state, title text, spinner and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The info dialog must come back if a fetch was pending or the dialog was showing.
            restoreTrackInfo = pendingItem != null ? true : wasShowing;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }
        resumePending = false;
        // With the manager idle, a saved file is loaded, with maximum age 0 while the info dialog
        // comes back and otherwise 24*60*60*1000 = 86,400,000 ms, one day. Without a file the
        // playlist is built from the resource arrays and shown at once.
        if (!Audio184205_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || restoreTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                startLoadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio184205/playlist_658857_629005_184205";
                builder.builderSource = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio184205_track_files),
                        res.getStringArray(R.array.Audio184205_track_titles),
                        res.getStringArray(R.array.Audio184205_track_descriptions),
                        res.getStringArray(R.array.Audio184205_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.defaultPlayMode = getPlaylistMode();
                builder.defaultRepeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                updateListView();
            }
        }
        else {
            // Manager busy: its result arrives as a broadcast. On a fresh start the flags are
            // recomputed from the saved file, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio184205_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar colour yet, so the tints come from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info and 3 the progress shown while it loads. Managed dialogs are
        // created on first show and prepared on every show; removeDialog(3) after each fetch makes
        // dialog 3 new each time.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so a recreation does not
                                // show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while loading stops the fetch and forgets the pending item,
                        // so a recreation does not restart it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share to the toolbar, keeps refresh only while a saved playlist can be re-expanded, and
     * replays a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service's track when it has one: listening_to with the
                // title, unless that is the no_track text, then a space and the URL. Otherwise the
                // playlist's current item is formatted, and an empty text falls back to this
                // activity's label.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityLabels.labelFor(this, classIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and state, then re-expands from resources.
                savePlaybackState();
                expandPlaylist();
                processed = true;
                break;
            // The shuffle items return false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                processed = false;
                break;
            // The repeat items need a playlist; without one the superclass handles them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog showingDialog) {

        super.onPrepareDialog(id, showingDialog);
        // Info dialog: the title row falls back to track_has_no_title. The artist, album, year,
        // stream status and description rows show only when their text is non-empty; otherwise
        // heading, divider and text are hidden together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll is applied after the new text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Progress dialog: starts the fetch for pendingItem, using metadata for streams, the
            // asset loader for packaged files and the URL loader otherwise; with no item an error
            // task is posted.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream is fetched only when its URL is not the last one whose status page
                    // failed; otherwise it is shown with empty metadata.
                    if (differsFromLastBadStatusUrl(item.url)) {
                        pendingItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        // A stream whose status page already failed is shown at once with its
                        // title only.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoHandler infoHandler = new TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(infoHandler);
                        infoTask = assetTask;
                        try {
                            String url = item.url;
                            // Restored after a rotation, the dialog may come before the saved
                            // playlist is loaded again; with no playlist the asset is in the root.
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: folder/url when the playlist names a folder, else url
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        UrlLoadTask urlTask = new UrlLoadTask(infoHandler);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes; an unknown
        // repeat mode checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlayMode playlistMode = getPlaylistMode();
                int checkedItemId = playlistMode == Playlist.PlayMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = shuffleModeMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatModeMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answer to the storage permission request: codes 1 to 3 start SetRingtoneService for the
        // remembered track when granted. The pending pair is cleared whatever the answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, an expandable playlist follows the manager's last
        // status: EXPANDED expands again, SAVED reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio184205_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending info item, the last failed status URL, the
        // info dialog fields and scroll, the spinner and refresh flags, and the title text.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view, which holds the current value.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback and cache services and registers the three receivers, each only when
        // not already done; onStop undoes all of it.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with START and PLAYER_TYPE 0 creates the service if needed; the connection
            // arrives later in audioConnection.
            Intent audioStartIntent = new Intent("com.tallador.SubmarineSoundsLite.audio.action.START", null, this, AudioService.class);
            audioStartIntent.putExtra("com.tallador.SubmarineSoundsLite.extra.PLAYER_TYPE", 0);
            bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result is kept, so a refused bind is not unbound later.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver listens under CATEGORY_DEFAULT for the actions its onReceive handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallador.SubmarineSoundsLite.broadcast.STATE_CHANGED");
            filter.addAction("com.tallador.SubmarineSoundsLite.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallador.SubmarineSoundsLite.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallador.SubmarineSoundsLite.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallador.SubmarineSoundsLite.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallador.SubmarineSoundsLite.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallador.SubmarineSoundsLite.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallador.SubmarineSoundsLite.Audio184205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the bar now; it stays disabled until the service connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving, cancels the cache sync,
        // unbinds, unregisters the receivers and clears the cached views.
        super.onStop();

        if (playlistExpandable && (!Audio184205_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind whose connection has not arrived yet is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these makes the next start look them up again and reload the title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

        // A colour other than -1 paints the control bar; the text colour then becomes the active
        // tint.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

package com.tallador.SubmarineSoundsLite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state and
 * send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions through startService.
 * <p/>
 * Every change is broadcast: STATE_CHANGED (STATE extra, the PlaybackState name), TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT extra), POSITION_CHANGED after a seek (SEEK_POSITION
 * extra) and ERROR (ERROR_MESSAGE extra) when a track can't be played.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
                MediaPlayer.OnCompletionListener,
                MediaPlayer.OnErrorListener {

    public static final String ACTION_START = "com.tallador.SubmarineSoundsLite.audio.action.START";
    public static final String ACTION_PLAY = "com.tallador.SubmarineSoundsLite.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.tallador.SubmarineSoundsLite.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.tallador.SubmarineSoundsLite.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.tallador.SubmarineSoundsLite.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.tallador.SubmarineSoundsLite.audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = "com.tallador.SubmarineSoundsLite.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.tallador.SubmarineSoundsLite.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.tallador.SubmarineSoundsLite.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.tallador.SubmarineSoundsLite.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.tallador.SubmarineSoundsLite.broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = "com.tallador.SubmarineSoundsLite.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.tallador.SubmarineSoundsLite.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.tallador.SubmarineSoundsLite.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.tallador.SubmarineSoundsLite.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.tallador.SubmarineSoundsLite.extra.ERROR_MESSAGE";

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Position in the queue of the handed-over playlist; screens reset it to 0 with every hand-over.
     */
    public int queueIndex;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing index reads as -1, which play takes as the first track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing while preparing is ignored, and the track still starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // False when there is nowhere to go back to; nothing changes then.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.currentIndex());
            }
        }
        // Not restarted after being killed; screens hand over the playlist by binding again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Resumes the track at index when it is the paused one, leaves it alone when it is already
     * playing or preparing, and starts it otherwise. An index of -1 starts the list from the top.
     */
    private void play(int index) {
        // Ignored until a screen has handed over a playlist.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Matched by url key, so the same track at another index is not restarted and the playlist
        // index stays put.
        if (currentItem != null && AudioItem.isSame(item, currentItem)) {
            // A track that is playing or preparing is left alone.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player goes first, so two never play at once and its callbacks stop.
        releasePlayer();
        // Set before the broadcasts so their receivers read the new index.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Order: TRACK_CHANGED, STATE_CHANGED with Preparing, then the now-playing text.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty folder uses
                // the url alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
                // Only assets stored uncompressed can be opened this way; others throw and fail
                // the track.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own hold on the data, so the descriptor may be closed once
                // the source is set.
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparing asynchronously keeps network streams off the main thread; onPrepared
            // starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            failTrack();
        }
    }

    private void stop() {
        // Clearing the item makes hasTrack false and getProgress -1.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started service; bound screens keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Stops on a track that can't be played, then broadcasts an error naming it.
     */
    private void failTrack() {
        // Read before stop clears the current item.
        String title = currentItem.title;
        stop();
        // Sent after the Stopped state, so receivers see the stop first.
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so later calls never reach a released player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so screens reading it see the same state.
            playlist.state = newState;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and play modes; with nowhere to
     * go, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // END_OF_TRACK, unlike the MANUAL of the next action, lets the playlist apply its modes
        // for an automatic move.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failTrack();
        // True marks the error handled, so MediaPlayer won't follow it with onCompletion.
        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the service may start playing by itself; screens turn it off and start playback
     * with the play action.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Only in these states has the player been prepared, so position, duration and seek are asked
     * only then.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The playing position in milliseconds: 0 while preparing, -1 with no track.
     */
    public int getProgress() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return currentItem != null ? 0 : -1;
    }

    /**
     * The track's length in milliseconds, or -1 until it is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // A seek before the track is prepared is dropped and nothing is broadcast.
            player.seekTo(position);
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.kind.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and it is never stored here.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The repeat mode the player screen stored, OFF when none.
     */
    public Playlist.RepeatMode getStoredRepeatMode() {
        // Shares the player screen's preference file, so the key names must match what that screen
        // writes.
        SharedPreferences preferences = getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", MODE_PRIVATE);
        // A stored name that is no constant makes valueOf throw.
        return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The play mode the player screen stored, SEQUENTIAL when none.
     */
    public Playlist.PlayMode getStoredPlayMode() {
        SharedPreferences preferences = getSharedPreferences("com.tallador.SubmarineSoundsLite.AudioActivity", MODE_PRIVATE);
        return Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }
}

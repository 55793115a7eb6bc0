package com.tallador.SubmarineSoundsLite;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The tracks of one screen with the current track and the play and repeat modes. A playlist is
 * built from the resource arrays (PlaylistBuilder, PlaylistExpander) or read back from its JSON
 * file (PlaylistFile).
 */
public class Playlist {

    /** The file Audio184205 saves its playlist in, in the app's files dir. */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio184205_playlist.json";

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String ownerClassName;
    public String key;
    /** The assets folder of the tracks; null means the assets root. */
    public String folder;
    public String id;
    public String name;
    public String category;
    public String description;
    public String title;
    public String imageName;
    public PlaylistSource source;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public PlayMode defaultPlayMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public RepeatMode defaultRepeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order SHUFFLE plays them; made by shuffle(). */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that a loaded PlaylistFile holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // write() drops null fields, because put with a null value removes the key, so they come
        // back as the null fallback here.
        key = json.optString("key", null);
        ownerClassName = json.optString("ownerClassName", null);
        id = json.optString("id", null);
        folder = json.optString("folder", null);
        String sourceName = json.optString("source", null);
        // valueOf throws on a name that matches no constant, and nothing here catches it.
        source = sourceName != null ? PlaylistSource.valueOf(sourceName) : null;
        playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
        defaultPlayMode = PlayMode.valueOf(json.optString("defaultPlayMode", PlayMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        defaultRepeatMode = RepeatMode.valueOf(json.optString("defaultRepeatMode", RepeatMode.OFF.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject itemJson = array.optJSONObject(i);
            // A missing kind is read as FILE.
            AudioItem item = new AudioItem(itemJson.optString("url", null), itemJson.optString("title", null),
                    itemJson.optString("description", null), AudioItem.Kind.valueOf(itemJson.optString("kind", AudioItem.Kind.FILE.name())));
            item.album = itemJson.optString("album", null);
            item.artist = itemJson.optString("artist", null);
            item.year = itemJson.optString("year", null);
            items.add(item);
        }
        // The saved index is not checked against items. An index out of range means there is no
        // current track, because getItem then returns null.
        currentIndex = json.optInt("current", -1);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * No range check is made here. -1 or any out-of-range value means there is no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Whether there is a track at index that has something to play.
     */
    public boolean isPlayableAt(int index) {
        String url = getUrl(index);
        // A null or empty URL means there is nothing to play.
        return url != null && url.length() > 0;
    }

    public void shuffle() {
        // Every call makes a new random permutation of 0 to size-1, replacing the old order.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the track before the current one in play order. At the first track it wraps to the
     * last only with ALL_TRACKS; otherwise it returns false and the current track stays.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // With no current track, position() is -1. The move then goes to the last track only under
        // ALL_TRACKS.
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order. A track that ended with ONE_TRACK is played again
     * (the index stays, true); a MANUAL move ignores ONE_TRACK. At the last track it wraps to the
     * first only with ALL_TRACKS; otherwise it returns false and the current track stays.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK repeats only when there is a valid current track. Otherwise the move goes on
        // as usual.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // For example, with 5 tracks in SEQUENTIAL and current 4, the position is 5. ALL_TRACKS
        // wraps it to 0; any other mode returns false and leaves the current track at 4. With no
        // current track, the position is 0, the first track.
        int position = position() + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * The current track's place in play order: the shuffle order under SHUFFLE (made first when
     * missing or out of date), else the items' own order. -1 when there is no current track.
     */
    private int position() {
        if (playMode == PlayMode.SHUFFLE) {
            // The shuffle order is not saved in the file, and adding or removing tracks changes
            // the size. Either way a new random order is made here.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // This searches for the track index as a value and returns where it sits in the order.
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Under SHUFFLE this relies on position() having made shuffleOrder first, as previous and
     * advance do.
     */
    private int trackAt(int position) {
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * The same playlist (same owner screen and key), whatever its items and modes.
     */
    public boolean isCompatibleWith(Playlist other) {
        // A null other is never compatible. Two null keys or owners count as equal.
        return other != null && Objects.equals(ownerClassName, other.ownerClassName) && Objects.equals(key, other.key);
    }

    /**
     * Called before playlists are compared field by field. Calling it loads and initialises the
     * class with its enums; there is nothing more to set up.
     */
    public static void checkInitialized() {
    }

    /**
     * Whether Audio184205 has saved its playlist file in the app's files dir.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // getFileStreamPath gives the path whether or not the file exists, so exists() does the
        // check.
        return context.getFileStreamPath(SAVED_PLAYLIST_FILENAME).exists();
    }

    /**
     * Every array must have an entry at i, or this throws.
     */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.parse(types[i]));
    }

    /**
     * A null enum gives null, and the JSON then leaves that key out.
     */
    private static String nameOf(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /**
     * Builds a playlist from the four track arrays, with one entry per track in each. The
     * playlist's id is its key.
     */
    public static class PlaylistBuilder {

        /** Where the arrays given to setTracks come from. */
        public enum BuilderSource { RESOURCES }

        public String key;
        public String ownerClassName;
        public PlaylistSource source;
        public BuilderSource builderSource;
        public PlayMode defaultPlayMode = PlayMode.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Each call appends to the tracks already set. The length of files sets the count, so the
         * other arrays must be at least as long.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.id = key;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            // The current modes start at the defaults.
            playlist.playMode = playlist.defaultPlayMode = defaultPlayMode;
            playlist.repeatMode = playlist.defaultRepeatMode = defaultRepeatMode;
            // The items are copied into the new playlist's own list, so later setTracks calls do
            // not change playlists already built. currentIndex stays -1.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Keeps a playlist as JSON in the app's files: its key and owner, modes, current track and
     * items, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while a read runs on the worker. */
        public volatile FileState state;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file into memory; new Playlist(file, context) then rebuilds it. A file that is
         * not this JSON leaves the state FAILED, a cancel during the read leaves it CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // The state is not reset by anything else, so callers read it after load returns.
            state = FileState.READING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // A cancel stops the read between chunks. The JSON is then never parsed, and the
                // state stays CANCELLED.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without a timestamp counts as malformed and ends up FAILED.
                    timestamp = json.getLong("timestamp");
                    state = FileState.READ;
                }
            } catch (JSONException e) {
                // Malformed JSON is not rethrown, so only the state shows the failure.
                state = FileState.FAILED;
            } catch (IOException e) {
                // I/O errors, such as a missing file, are rethrown after marking the state FAILED.
                state = FileState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is set before writing, so it changes even when the write fails.
            timestamp = System.currentTimeMillis();
            try {
                // This local object is separate from the json field, so writing does not change
                // what load read.
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("key", playlist.key);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("source", nameOf(playlist.source));
                json.put("playMode", nameOf(playlist.playMode));
                json.put("defaultPlayMode", nameOf(playlist.defaultPlayMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("defaultRepeatMode", nameOf(playlist.defaultRepeatMode));
                json.put("current", playlist.currentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("url", item.url);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("album", item.album);
                    itemJson.put("artist", item.artist);
                    itemJson.put("year", item.year);
                    itemJson.put("kind", nameOf(item.kind));
                    array.put(itemJson);
                }
                json.put("items", array);
                // The text is written as UTF-8, the same encoding load decodes it with.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Expands a playlist from the track arrays on the playlist manager's worker thread. cancel()
     * may come from the main thread meanwhile; the expansion then stops and build() gives null.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PREPARING, EXPANDING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PREPARING;
        /** The playlist's id, which is its key (see PlaylistBuilder). */
        public String id;
        public String name;
        public String ownerClassName;
        public String category;
        public String description;
        public String title;
        public String imageName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * A cancel stops the loop partway and leaves some tracks added, but build() then returns
         * null anyway. The method returns this so calls can be chained.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.EXPANDING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * The expanded playlist, with the same key and owner as the one it came from, or null when
         * cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Play and repeat modes keep the Playlist defaults, SEQUENTIAL and OFF.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.key = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.source = PlaylistSource.AUTOMATIC;
            playlist.category = category;
            playlist.description = description;
            playlist.title = title;
            playlist.imageName = imageName;
            playlist.items.addAll(items);
            // A cancel after this point does not take back the playlist already returned.
            state = ExpanderState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}

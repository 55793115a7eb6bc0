package com.tallador.SubmarineSoundsLite;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset name, a web file or a live stream, with the texts shown for
 * it. Parcelable so it can travel in the instance state and in service intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type from the Audio184205_track_types array: "file" (an asset or a web file) or
     * "stream" (a live stream).
     */
    public enum Kind {
        FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Reads a track type string, ignoring case; anything but "stream" is a file.
         */
        static Kind parse(String type) {
            // A null or unknown type is a file.
            return STREAM.name().equalsIgnoreCase(type) ? STREAM : FILE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Kind kind;

    public AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    private AudioItem(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them.
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // The kind travels by name, so renaming a constant makes older parcels throw here.
        kind = Kind.valueOf(in.readString());
    }

    public static AudioItem empty() {
        // An empty url is neither an asset nor a web file, so the item is not cacheable.
        return new AudioItem("", "", "", Kind.FILE);
    }

    /**
     * The url as a key for matching: trimmed and without its http(s) scheme, so that the http and
     * https forms of one address give the same key. A null url gives "".
     */
    public static String normalizeKey(String url) {
        if (url == null) {
            return "";
        }
        String key = url.trim();
        String lower = key.toLowerCase();
        if (lower.startsWith("http://")) {
            key = key.substring(7);
        } else if (lower.startsWith("https://")) {
            key = key.substring(8);
        }
        return key;
    }

    /**
     * Whether both are the same track, judged by their urls' keys. Two nulls are the same.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Keys are compared ignoring case, so addresses differing only in case count as the same
        // track.
        return normalizeKey(a.url).equalsIgnoreCase(normalizeKey(b.url));
    }

    /**
     * A web file that can be downloaded into the cache; live streams can't.
     */
    public boolean isCacheable() {
        return hasUrl() && !kind.isStream();
    }

    /**
     * Whether the track has a web address (http or https) rather than an asset name.
     */
    public boolean hasUrl() {
        if (url == null) {
            return false;
        }
        // Trims like normalizeKey, so leading spaces don't hide the scheme.
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * An asset is named without any url scheme.
     */
    public boolean isAsset() {
        // Not trimmed; a name with a colon before any slash parses as having a scheme and is not
        // an asset.
        return url != null && url.length() > 0 && Uri.parse(url).getScheme() == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, unlike isSame: the http and https forms of one track are the same
        // but not equal.
        return Objects.equals(url, other.url)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Objects.hash(url, title, description, album, artist, year, kind);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

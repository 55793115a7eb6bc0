package com.tallador.SubmarineSoundsLite;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year as its file tags them; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    /**
     * The year is the tag's text, not parsed.
     */
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set, or returns null when the file
     * has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough for an object, so its other fields may still be null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}

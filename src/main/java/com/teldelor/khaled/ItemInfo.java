package com.teldelor.khaled;

/** The tags of a track that the track-info dialog shows. */
final class ItemInfo {
    private static final ItemInfo EMPTY = new ItemInfo("", "", "");

    private final String artist;
    private final String album;
    private final String year;

    ItemInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A shared instance with no tags, for a track that can't be read. */
    static ItemInfo empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}

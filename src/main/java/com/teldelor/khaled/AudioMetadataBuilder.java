package com.teldelor.khaled;

/**
 * Builds an ItemInfo from MediaMetadataRetriever's tags; a missing tag becomes "". Title,
 * duration and genre are read but the dialog doesn't show them.
 */
final class AudioMetadataBuilder {
    private String artist = "";
    private String album = "";
    private String year = "";

    AudioMetadataBuilder setTitle(String title) {
        return this;
    }

    AudioMetadataBuilder setArtist(String artist) {
        this.artist = artist == null ? "" : artist;
        return this;
    }

    AudioMetadataBuilder setAlbum(String album) {
        this.album = album == null ? "" : album;
        return this;
    }

    AudioMetadataBuilder setYear(String year) {
        this.year = year == null ? "" : year;
        return this;
    }

    AudioMetadataBuilder setDuration(String duration) {
        return this;
    }

    AudioMetadataBuilder setGenre(String genre) {
        return this;
    }

    ItemInfo build() {
        return new ItemInfo(artist, album, year);
    }
}

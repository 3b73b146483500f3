package com.teldelor.khaled;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its type is written in the track-type arrays by its lower-case name:
 * "asset" (a file under the playlist's folder in the app's assets), "file" (a remote file that
 * the cache may download), "stream" (a live stream) or "playlist" (a remote M3U list whose
 * entries replace it when the playlist manager expands the playlist).
 */
final class AudioItem implements Parcelable {

    enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET, "", "", "");

    private final String uri;
    private final String title;
    private final String description;
    private final Type type;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String uri, String title, String description, Type type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A shared item that stands for none; it is never in a playlist. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both carry the same URI and type. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.type == b.type && a.uri.equals(b.uri);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    Type getType() {
        return type;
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

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote items are played, and shared, by their URI. */
    boolean isRemote() {
        return type != Type.ASSET;
    }

    /** Only remote files can be kept in the offline cache; live streams can't. */
    boolean isCacheable() {
        return type == Type.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

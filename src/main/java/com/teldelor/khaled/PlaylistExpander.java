package com.teldelor.khaled;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from a screen's four parallel track arrays (files, titles, descriptions,
 * types): item i takes element i of each. A "playlist" entry is expanded: its URI is an M3U list,
 * fetched over HTTP, whose entries take its place (an entry whose #EXTINF length is -1 is a live
 * stream, any other a remote file). The playlist managers run build() on their worker thread, and
 * the main thread may cancel() it meanwhile.
 */
final class PlaylistExpander {
    private String id = "";
    private String path = "";
    private String title = "";
    private String artist = "";
    private String album = "";
    private String genre = "";
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClass = "";
    private volatile JobState state = JobState.PENDING;

    PlaylistExpander(Context context) {
    }

    /** Expands a template playlist, keeping its id and folder. */
    PlaylistExpander(String id, String folder) {
        this.id = id;
        this.path = folder;
    }

    /** The asset folder of the playlist, e.g. "Audio67936/playlist_486698_503402_67936"; also its id. */
    PlaylistExpander setPath(String path) {
        this.id = path;
        this.path = path;
        return this;
    }

    PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        return setTracks(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
    }

    PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    PlaylistExpander setTitle(String title) {
        this.title = title;
        return this;
    }

    PlaylistExpander setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    PlaylistExpander setAlbum(String album) {
        this.album = album;
        return this;
    }

    PlaylistExpander setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    PlaylistExpander setLoadPolicy(LoadPolicy loadPolicy) {
        return this;
    }

    PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistExpander setOwnerClass(String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    void cancel() {
        state = JobState.CANCELLED;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /**
     * The playlist, or null when the arrays don't line up, name an unknown track type, a list
     * can't be fetched, or the job was cancelled.
     */
    Playlist build() {
        if (isCancelled()) {
            return null;
        }
        state = JobState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    expand(files[i], descriptions[i], items);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type, "", "", ""));
                }
            }
        } catch (RuntimeException | IOException e) {
            state = JobState.FAILED;
            return null;
        }
        if (isCancelled()) {
            return null;
        }
        Playlist playlist = new Playlist(id, path, title, artist, album, genre, ownerClass, items);
        playlist.setPlayOrder(playOrder);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        playlist.setRepeatMode(repeatMode);
        state = JobState.DONE;
        return playlist;
    }

    private void expand(String listUri, String description, List<AudioItem> items) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(listUri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String info = null;
            for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    info = line.substring(8);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String entryTitle = info != null && info.indexOf(',') >= 0 ? info.substring(info.indexOf(',') + 1) : line;
                    boolean live = info != null && info.startsWith("-1");
                    items.add(new AudioItem(line, entryTitle, description,
                            live ? AudioItem.Type.STREAM : AudioItem.Type.FILE, "", "", ""));
                    info = null;
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

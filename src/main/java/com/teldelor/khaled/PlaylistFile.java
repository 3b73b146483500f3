package com.teldelor.khaled;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads or saves one playlist as JSON in the app's private files: the save time in ms, the
 * playlist's id, folder, title, artist, album, genre, owner class and items. The main thread may
 * set state to CANCELLED; load and save check it between steps and then return with nothing done.
 */
final class PlaylistFile {
    volatile JobState state = JobState.PENDING;
    /** When the loaded file was saved, in ms since the epoch. */
    long timestamp;
    private Playlist playlist;
    private JSONObject json;
    private ParsedFieldsHolder fields;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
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

    boolean isFailed() {
        return state == JobState.FAILED;
    }

    /**
     * Reads the file; createPlaylist then builds the Playlist. Throws FileNotFoundException when
     * there is no such file and IOException when it can't be read.
     */
    void load(Context context, String name) throws IOException {
        if (!start()) {
            return;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (isCancelled()) {
                    return;
                }
                text.write(buffer, 0, n);
            }
            json = new JSONObject(text.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
            fields = new PlaylistParser().parse(json);
        } catch (JSONException | IllegalArgumentException e) {
            state = JobState.FAILED;
            throw new IOException("Unreadable playlist file " + name, e);
        } finally {
            in.close();
        }
        finish();
    }

    Playlist createPlaylist(Context context) {
        return new Playlist(json.optString("id"), json.optString("folder"), fields.title, fields.artist,
                fields.album, fields.genre, json.optString("owner"), fields.items);
    }

    void save(Context context, String name) throws IOException {
        if (!start()) {
            return;
        }
        String text;
        try {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.getItems()) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.getId())
                    .put("folder", playlist.getFolder()).put("title", playlist.getTitle())
                    .put("artist", playlist.getArtist()).put("album", playlist.getAlbum())
                    .put("genre", playlist.getGenre()).put("owner", playlist.getOwner())
                    .put("items", items).toString();
        } catch (JSONException e) {
            state = JobState.FAILED;
            throw new IOException("Unwritable playlist " + playlist.getId(), e);
        }
        if (isCancelled()) {
            return;
        }
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        finish();
    }

    private boolean start() {
        if (isCancelled()) {
            return false;
        }
        state = JobState.RUNNING;
        return true;
    }

    private void finish() {
        if (!isCancelled()) {
            state = JobState.DONE;
        }
    }
}

/*
 * Reads the private file named by the FILENAME extra, parses it as JSON into an AudioCacheMap and
 * broadcasts LOADED with the map under AUDIO_CACHE. A missing file yields a new empty map whose
 * folder is "audio_cache" under the app's files directory. Any read, parse or runtime failure
 * instead sends ERROR with no map. Either broadcast echoes FILENAME and is limited to this
 * package.
 */
package com.teldelor.khaled;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts it with LOADED; a file
 * that isn't there yet loads as an empty map, one that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.teldelor.khaled.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent result = new Intent("com.teldelor.khaled.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache;
            try {
                InputStream in = openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Copies 8192-byte chunks until read returns -1, so a file of any length is
                    // read whole before parsing.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally so the stream is released even when read throws.
                    in.close();
                }
                cache = AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
                cache.setCacheDirPath(new File(getFilesDir(), "audio_cache").getPath());
            }
            result.putExtra(EXTRA + "AUDIO_CACHE", cache);
        } catch (IOException | JSONException | RuntimeException e) {
            // The same intent is reused with a new action; AUDIO_CACHE is never added on this
            // path.
            result.setAction("com.teldelor.khaled.AudioCacheLoader.broadcast.ERROR");
        }
        // FILENAME goes back on every outcome so the receiver can compare it with the file it is
        // loading.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(EXTRA + "FILENAME", filename));
    }
}

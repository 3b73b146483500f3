/*
 * Writes the AUDIO_CACHE map from the intent as UTF-8 JSON into the private file FILENAME,
 * replacing any earlier contents. It then broadcasts SAVED or ERROR with FILENAME to this package.
 * Both outcomes are sent, so the receiver can always clear its saving state.
 */
package com.teldelor.khaled;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

/** Writes the cache map it is handed to the app's private file FILENAME, then broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.teldelor.khaled.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Rebuilt from the parcel, so items that were DOWNLOADING are written as QUEUED.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        try {
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // A missing map extra leaves cache null, and the resulting NullPointerException also
            // lands here as ERROR.
            result = "ERROR";
        }
        // The outcome string becomes the end of the action, for example "...broadcast.SAVED".
        sendBroadcast(new Intent("com.teldelor.khaled.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(EXTRA + "FILENAME", filename));
    }
}

/*
 * Each intent is handled on the IntentService worker thread. The extras give the item, the asset
 * folder and the sound type. The copy and the RingtoneManager call share one try block, so any
 * IOException or RuntimeException, including one from a null item, turns the result into ERROR.
 * One broadcast, limited to this package, is sent either way.
 */
package com.teldelor.khaled;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset of the
 * given folder, or a remote file) into the public Ringtones, Notifications or Alarms folder, sets
 * the copy with RingtoneManager, and broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.teldelor.khaled.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE, and any type other than notification or alarm
        // writes into the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    Uri.parse(item.getUri()).getLastPathSegment());
            target.getParentFile().mkdirs();
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
                    : new URL(item.getUri()).openStream();
            try {
                OutputStream out = new FileOutputStream(target);
                // The nested finally blocks close the output before the input, and each stream is
                // closed even when the copy throws.
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The default is set only after both streams are closed, so the whole file is on disk
            // first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}

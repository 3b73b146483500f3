/*
 * Broadcast receiver holding an activity field; its onReceive returns at once, whatever the
 * intent.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67956_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio67956 activity;

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Cache service broadcasts are ignored.
    }
}

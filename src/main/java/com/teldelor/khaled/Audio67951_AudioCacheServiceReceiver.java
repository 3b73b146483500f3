package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives broadcast messages from the audio cache service. The onReceive() method is executed on the UI
 * thread.
 */
public class Audio67951_AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Receiver for audio cache service broadcasts; onReceive ignores every intent it is given.
	 */
	Audio67951 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Cache broadcasts need no handling here
    }
}

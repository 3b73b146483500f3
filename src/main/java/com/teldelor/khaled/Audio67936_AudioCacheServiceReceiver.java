/*
 * Broadcast receiver holding an Audio67936 reference; its onReceive ignores every intent.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67936_AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio67936 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles messages from the audio cache service.
 */
public class Audio67952_AudioCacheServiceReceiver extends BroadcastReceiver {
	/** Instance of parent class. */
	Audio67952 activity;

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}

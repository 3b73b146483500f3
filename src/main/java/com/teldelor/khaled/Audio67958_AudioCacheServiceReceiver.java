package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference, but no broadcast changes anything.
 */
public class Audio67958_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio67958 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache events are not shown by this activity.
	}
}

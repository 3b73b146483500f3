package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop. Both RINGTONE_SET and ERROR are received but
 * change nothing.
 */
public class Audio67958_SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio67958 activity;

	public Audio67958_SetRingtoneReceiver(Audio67958 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// Nothing to do once the sound is set.
		}
		else if ("com.teldelor.khaled.SetRingtoneService.ERROR".equals(action))
		{
			// Errors are not reported here.
		}
	}
}

package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for SetRingtoneService result broadcasts, registered by the activity between onStart
 * and onStop.
 */
public class Audio67936_SetRingtoneReceiver extends BroadcastReceiver {
	final Audio67936 activity;

	public Audio67936_SetRingtoneReceiver(Audio67936 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the sound is set.
		} else if ("com.teldelor.khaled.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here.
		}
	}
}

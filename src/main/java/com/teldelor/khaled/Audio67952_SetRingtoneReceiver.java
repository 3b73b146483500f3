package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the ringtone setter.
 */
public class Audio67952_SetRingtoneReceiver extends BroadcastReceiver {
	/** Instance of parent class. */
	final Audio67952 activity;
	
	/**
	 * Sets the activity field.
	 * @param listActivity the parent list activity
	 */
	public Audio67952_SetRingtoneReceiver(Audio67952 listActivity) {
		super();
		this.activity = listActivity;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the sound is set.
		} else if ("com.teldelor.khaled.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here.
		}
	}

}

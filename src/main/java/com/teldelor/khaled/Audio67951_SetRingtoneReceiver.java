package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for SetRingtoneService's ringtone-set and error broadcasts. Both are received, and
 * neither one changes the activity.
 */
public class Audio67951_SetRingtoneReceiver extends BroadcastReceiver {
	final Audio67951 activity;

	public Audio67951_SetRingtoneReceiver(Audio67951 activity) {
		super();
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
        // Determine the intent action
    	String action = intent.getAction();
    	if ("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET".equals(action))
    	{
    		// No action is taken when a ringtone has been set
    	}
    	else if ("com.teldelor.khaled.SetRingtoneService.ERROR".equals(action))
    	{
			// No action is taken on errors
        }
    }

}

/*
 * Listens for the set-ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
 * started; onStart registers it, onStop unregisters it, and neither action leads to any change.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67956_SetRingtoneReceiver extends BroadcastReceiver {
    final Audio67956 activity;

    public Audio67956_SetRingtoneReceiver(Audio67956 act) {
        super();
        activity = act;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        // Both results are ignored.
        if ("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.teldelor.khaled.SetRingtoneService.ERROR".equals(action)) {

        }
    }

}

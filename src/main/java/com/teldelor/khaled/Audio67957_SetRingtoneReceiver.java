package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Both ringtone broadcasts are received but cause no change in the activity.
 */
public class Audio67957_SetRingtoneReceiver extends BroadcastReceiver {
   final Audio67957 activity;

   public Audio67957_SetRingtoneReceiver(Audio67957 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET".equals(action)) {
         // Nothing to do when the ringtone has been set
      } else if ("com.teldelor.khaled.SetRingtoneService.ERROR".equals(action)) {
         // Nothing to do on errors
      }
  }
}

/*
 * Broadcast receiver holding an activity reference; receiving any broadcast has no effect.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67957_AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio67957 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
   }
}

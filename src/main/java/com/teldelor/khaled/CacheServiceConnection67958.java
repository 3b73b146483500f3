/*
 * Links the Audio67958 screen to the audio cache service. On connect it stores the service, sets
 * cacheAvailable and points the service at this screen's own cache name. On disconnect it clears
 * the flag and cacheStore.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection67958 implements ServiceConnection {
   final Audio67958 audio;
   CacheServiceConnection67958(Audio67958 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.cacheAvailable = true;
      // The cache is switched after cacheService is assigned, because the call goes through that
      // field.
      this.audio.cacheService.switchCache("Audio67958_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.audio.cacheAvailable = false;
      this.audio.cacheStore = null;
   }
}

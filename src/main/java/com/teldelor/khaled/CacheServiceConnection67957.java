/*
 * Links the Audio67957 screen to the audio cache service. On connect it stores the service, sets
 * autoPlay and points the service at this screen's own cache name. On disconnect it clears
 * autoPlay and cacheStore.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection67957 implements ServiceConnection {
   final Audio67957 audio;
   CacheServiceConnection67957(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.autoPlay = true;
      // The cache is switched only after audioCacheService is assigned, because the call goes
      // through that field.
      this.audio.audioCacheService.switchCache("Audio67957_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.audio.autoPlay = false;
      this.audio.cacheStore = null;
   }
}

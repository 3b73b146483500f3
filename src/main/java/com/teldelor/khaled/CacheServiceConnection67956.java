/*
 * On binding, stores the AudioCacheService in the activity, sets the bound flag and points the
 * service at this activity's own cache file.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection67956
    implements ServiceConnection
{

    CacheServiceConnection67956(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.cacheServiceBound = true;
        // The cache is switched right after binding, so the service's entries come from
        // "Audio67956_cache.dat".
        audio.audioCacheService.switchCache("Audio67956_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // On disconnect the flag and cacheStore are cleared; audioCacheService itself is not
        // reset here.
        audio.cacheServiceBound = false;
        audio.cacheStore = null;
    }

    final Audio67956 audio;
}

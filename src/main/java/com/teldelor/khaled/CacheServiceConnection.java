/*
 * Connects the activity to its cache service. On connect it stores the service taken from the
 * binder, marks it bound and switches the cache to this activity's data file. On disconnect it
 * clears the flag and the activity's cacheStore.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio67936 activity;

    CacheServiceConnection(Audio67936 audio) {
        this.activity = audio;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.switchCache("Audio67936_cache.dat");
    }

    public void onServiceDisconnected(ComponentName componentName) {
        // Disconnection clears the bound flag; audioCacheService keeps its last reference.
        this.activity.cacheServiceBound = false;
        this.activity.cacheStore = null;
    }
}

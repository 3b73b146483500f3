package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Results for any file other than loadingFile are
 * ignored, so a stale load cannot replace the current cache.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
		service = audioCacheService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if("com.teldelor.khaled.AudioCacheLoader.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      // Check that filename is the one being loaded
      if(filename == null || !filename.equals(service.loadingFile)) return;
      // Set new audiocache
      service.loadedFile = filename;
      // The loaded map replaces the in-memory cache outright; items from the previous map are not
      // merged.
      service.cache = (AudioCacheMap)intent.getParcelableExtra("com.teldelor.khaled.extra.AUDIO_CACHE");

      if(filename.equals(service.pendingFile)) service.pendingFile = "";
      // Set cache listener
      service.cache.setListener(new ServiceCacheListener(service));
      // Rebroadcast that audio cache is loaded
      service.broadcastLoaded(filename);
      // loading and loadingFile are cleared on every outcome, so a later load of the same file is
      // not blocked by the startLoad guard.
      service.loading = false;
      service.loadingFile = "";
    } else if("com.teldelor.khaled.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      // Check that filename is the one being loaded
      if(filename == null || !filename.equals(service.loadingFile)) return;
      // Rebroadcast that audiocache loading has been cancelled
      service.broadcastCancelled(filename);
      service.loading = false;
      service.loadingFile = "";
    } else if("com.teldelor.khaled.AudioCacheLoader.broadcast.ERROR".equals(action)) {
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      // Check that filename is the one being loaded
      if(filename == null || !filename.equals(service.loadingFile)) return;
      // Rebroadcast that audiocache loading has been errored
      service.broadcastError();
      // After a failed load, the previous cache and loadedFile stay in place.
      service.loading = false;
      service.loadingFile = "";
    }
	}
}

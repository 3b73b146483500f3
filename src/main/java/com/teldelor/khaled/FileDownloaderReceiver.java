package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache and rebroadcasts it under this service's actions.
 * Resources without a cache item are ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService audioCacheService) {
		service = audioCacheService;
	}

	@Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if("com.teldelor.khaled.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
      // Get parameters
      String resource = intent.getStringExtra("com.teldelor.khaled.extra.FROM_URI");
      // Set status and rebroadcast if this item is cached
      if(resource == null || resource.length() <= 0 || !service.cache.hasItem(resource)) return;
      // TO_PATH is only relayed; the cache path set in startDownload is not changed here.
      String downloaded = intent.getStringExtra("com.teldelor.khaled.extra.TO_PATH");
      service.cache.setStatus(resource, CacheItemState.DOWNLOADING);
      service.broadcastDownloading(resource, downloaded);
    }

    if("com.teldelor.khaled.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
      // Get parameters
      String resource = intent.getStringExtra("com.teldelor.khaled.extra.FROM_URI");
      // Set status and rebroadcast if this item is cached
      if(resource == null || resource.length() <= 0 || !service.cache.hasItem(resource)) return;
      String downloaded = intent.getStringExtra("com.teldelor.khaled.extra.TO_PATH");
      service.cache.setInCache(resource, true);
      service.cache.setStatus(resource, CacheItemState.DOWNLOADED);
      // AUTOPLAY is echoed back from the downloader, as startDownload passed it in.
      boolean autoplay = intent.getBooleanExtra("com.teldelor.khaled.extra.AUTOPLAY", false);
      service.broadcastDownloaded(resource, downloaded, autoplay);
    } else if("com.teldelor.khaled.FileDownloader.broadcast.CANCELLED".equals(action)) {
      // Get parameters
      String resource = intent.getStringExtra("com.teldelor.khaled.extra.FROM_URI");
      // Set status if this item is cached
      if(resource == null || resource.length() <= 0 || !service.cache.hasItem(resource)) return;
      // A cancel changes only the status. No broadcast is sent, and the path and inCache flag stay
      // as they were.
      service.cache.setStatus(resource, CacheItemState.CANCELLED);
    } else if("com.teldelor.khaled.FileDownloader.broadcast.ERROR".equals(action)) {
      // Get parameters
      String resource = intent.getStringExtra("com.teldelor.khaled.extra.FROM_URI");
      // Set status and rebroadcast if this item is cached
      if(resource == null || resource.length() <= 0 || !service.cache.hasItem(resource)) return;
      service.cache.setStatus(resource, CacheItemState.ERROR);

      // A non-empty message goes out with the resource; otherwise the FILE extra is empty.
      String errorMessage = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
      if(errorMessage != null && errorMessage.length() > 0) {
        service.broadcastErrorMessage(resource, errorMessage);
      } else service.broadcastError();
    }

  }
}

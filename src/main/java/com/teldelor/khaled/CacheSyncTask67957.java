/*
 * Runs in the background to keep the cache service's per-item records consistent with the
 * Audio67957 playlist and playback service. doInBackground scans the playlist, clears in-cache
 * flags it can't confirm and starts downloads for queued remote items. It also sets each record's
 * play status from what the playback service reports, returning whether anything changed.
 * onPostExecute, on the UI thread, notifies the list adapter only if the task wasn't cancelled and
 * the result is true. The audio field must be assigned before execute, since every step reads it.
 */
package com.teldelor.khaled;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask67957 extends AsyncTask {
   Audio67957 audio;

   @Override
   final protected void onCancelled() {
   }

   @Override
   final protected void onPostExecute(Object result) {
      // Every return path of doInBackground yields a Boolean, so this cast holds.
      Boolean changed = (Boolean)result;
      if (!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   @Override
   final protected Object doInBackground(Object[] params) {
      boolean changed;
      // A missing playlist or cache service leaves nothing to compare, so the result is false.
      if (this.audio.playlist != null && this.audio.audioCacheService != null) {
         // When the network is down, canVerify is false and every item flagged in cache loses that
         // flag, since isCached is never consulted.
         boolean canVerify = NetworkUtil.isNetworkAvailable();
         boolean canCache = NetworkUtil.isDownloadAllowed();
         if (this.audio.audioService != null) {
            // If the service holds another playlist, currentItem is the empty item. Every later
            // use of isCurrentItem is paired with isCurrentPlaylist, so no entry is treated as
            // current.
            boolean isCurrentPlaylist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
            AudioItem currentItem;
            if (isCurrentPlaylist) {
               currentItem = this.audio.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int count = this.audio.playlist.size();
            changed = false;
            // Checking isCancelled each pass lets a cancel stop the scan between items; updates
            // already applied stay.
            for (int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.audio.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrentItem = AudioItem.isSame(item, currentItem);
                  if (this.audio.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                     // Examples: network up and isCached true keeps the flag, network up and
                     // isCached false clears it, and network down always clears it.
                     if (cacheItem.isInCache() && !(canVerify && this.audio.isCached(key))) {
                        this.audio.audioCacheService.setInCache(key, false);
                        changed = true;
                     }

                     CacheItemState state = cacheItem.getState();
                     // Downloads start only for QUEUED items when downloads are allowed and the
                     // item is cacheable and remote. This path leaves changed as it was.
                     if (canCache && state == CacheItemState.QUEUED) {
                        if (item.isCacheable() && item.isRemote()) {
                           this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        this.audio.audioCacheService.setStatus(key, CacheItemState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current item's status follows the service even if it had no cache record
                  // yet. Playing maps to STREAMING or PLAYING, paused maps to PAUSED, and any
                  // other state leaves the status unchanged.
                  if (isCurrentPlaylist && isCurrentItem) {
                     if (this.audio.audioService.isPlaying()) {
                        if (this.audio.audioService.isStreaming()) {
                           this.audio.audioCacheService.setStatus(key, CacheItemState.STREAMING);
                           changed = true;
                        } else {
                           this.audio.audioCacheService.setStatus(key, CacheItemState.PLAYING);
                           changed = true;
                        }
                     } else if (this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(key, CacheItemState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without a playback service only in-cache flags are checked; play statuses and
            // downloads are untouched.
            int count = this.audio.playlist.size();
            changed = false;
            for (int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.audio.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  if (this.audio.audioCacheService.hasItem(key) && this.audio.audioCacheService.getItem(key).isInCache() && !(canVerify && this.audio.isCached(key))) {
                     this.audio.audioCacheService.setInCache(key, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         if (this.audio.playlist != null) {
            AudioCacheService cacheService = this.audio.audioCacheService;
         }

         // Reporting false keeps onPostExecute from refreshing the list.
         changed = false;
      }

      return new Boolean(changed);
   }
}

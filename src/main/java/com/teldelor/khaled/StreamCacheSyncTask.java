/*
 * Off the UI thread, compares each playlist item's cache entry with isCached and with the playback
 * service, then refreshes the list on the UI thread if an entry changed. With no playlist or no
 * cache service nothing is written. With no playback service only stale in-cache flags are
 * cleared. Otherwise play states are corrected too and queued downloads are started. The Boolean
 * result goes to onPostExecute.
 */
package com.teldelor.khaled;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class StreamCacheSyncTask extends AsyncTask
{

    // Brings the cache states of the playlist items in line with the files and the playback service
    @Override
    protected final Object doInBackground(Object params[])
    {
        // Becomes true only after a write that the list should show; it is returned as the task's
        // result.
        boolean changed = false;
        if(audio.playlist == null || audio.audioCacheService == null)
        {
            if(audio.playlist != null)
            {
                AudioCacheService cacheService = audio.audioCacheService;
            }
        } else
        {
            // Both network checks are read once per run, so every item sees the same values even
            // if connectivity changes during the loop.
            boolean networkAvailable = NetworkUtil.isNetworkAvailable();
            boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
            if(audio.audioService == null)
            {
                int count = audio.playlist.size();
                boolean removed = false;
                // A cancel stops the loop between items; items not yet visited keep their old
                // flags.
                for(int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem audioitem = audio.playlist.getItem(index);
                    if(audioitem != null)
                    {
                        String key = audioitem.getUri();
                        // An entry stays marked in cache only when the network is available and
                        // isCached returns true for its key.
                        if(audio.audioCacheService.hasItem(key) && audio.audioCacheService.getItem(key).isInCache() && !(networkAvailable && audio.isCached(key)))
                        {
                            audio.audioCacheService.setInCache(key, false);
                            removed = true;
                        }
                    }
                }
                changed = removed;
            } else
            {
                Playlist playlist = audio.audioService.getPlaylist();
                AudioItem currentItem;
                // If the lists don't match, currentItem is AudioItem.empty(). The status updates
                // at the end of the loop are skipped anyway, since they also require samePlaylist.
                boolean samePlaylist = audio.playlist.matches(playlist);
                if(samePlaylist)
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = audio.playlist.size();
                for(int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem audioitem = audio.playlist.getItem(index);
                    if(audioitem != null)
                    {
                        String key = audioitem.getUri();
                        boolean isCurrent = AudioItem.isSame(audioitem, currentItem);
                        if(audio.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if(cacheItem.isInCache() && !(networkAvailable && audio.isCached(key)))
                            {
                                audio.audioCacheService.setInCache(key, false);
                                changed = true;
                            }
                            CacheItemState state = cacheItem.getState();
                            // Example: a QUEUED, cacheable, remote item starts a download only
                            // when downloads are allowed. With downloads disallowed it enters the
                            // first branch and, being neither PLAYING nor STREAMING, stays as is.
                            // Starting a download does not set changed.
                            if(!downloadAllowed || state != CacheItemState.QUEUED)
                            {
                                // A row still marked PLAYING or STREAMING is reset to STOPPED
                                // unless it is the service's current item and the playlists match.
                                if((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    audio.audioCacheService.setStatus(key, CacheItemState.STOPPED);
                                    changed = true;
                                }
                            } else
                            if(audioitem.isCacheable() && audioitem.isRemote())
                                audio.audioCacheService.startDownload(audioitem.getUri(), false, false);
                        }
                        // For the current item of the same playlist, the status follows the
                        // service: STREAMING or PLAYING while playing, PAUSED while paused,
                        // untouched otherwise. This runs even when the cache service has no entry
                        // for the key, and it sets changed, so a playing item refreshes the list
                        // on every run.
                        if(samePlaylist && isCurrent)
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(key, CacheItemState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setStatus(key, CacheItemState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(key, CacheItemState.PAUSED);
                                changed = true;
                            }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    /**
     * Left empty: after a cancel, AsyncTask calls this instead of onPostExecute, so the list is
     * not refreshed.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        if(!isCancelled() && changed.booleanValue())
        {
            // The list adapter must extend BaseAdapter for this cast; a null adapter is skipped.
            BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Owning activity. The constructor leaves it null, so it must be assigned before execute,
     * because doInBackground dereferences it at once.
     */
    Audio67950 audio;

    StreamCacheSyncTask()
    {
    }
}

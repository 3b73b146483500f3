package com.teldelor.khaled;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Refreshes the display of a play list in a background thread.
 */
final class CacheRefreshTask extends AsyncTask {
	/**
	 * The activity to retrieve data from.
	 */
	Audio67951 activity;

	/**
	 * Runs off the UI thread and reads the activity fields directly. Returns whether any cache
	 * entry was removed or changed state.
	 */
	@Override
	protected Object doInBackground(final Object[] params) {
		// Stays false, and nothing is done, when the playlist or the cache service is missing.
		boolean modified = false;

		// check if the play list and cache are both initialized
		if ((activity.playlist == null)
				|| (activity.audioCacheService == null)) {
			if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}
		} else {
			// Read once, so every item in this pass sees the same network and auto-download
			// settings.
			final boolean wifiNetwork = NetworkUtil.isNetworkAvailable();
			final boolean wifiDownload = NetworkUtil.isDownloadAllowed();

			if (activity.audioService == null) {
				// remove unprotected audio files when no audio player service
				// is present
				final int numItems = activity.playlist.size();

				// Cancellation is checked for each item. A canceled pass stops partway, and
				// removals already made are kept.
				for (int i = 0; (i < numItems) && !isCancelled(); i++) {
					final AudioItem currentItem = activity.playlist.getItem(i);

					if (currentItem != null) {
						final String cacheKey = currentItem.getUri();

						if (activity.audioCacheService.hasItem(cacheKey)) {
							final CacheItem audioFile = activity.audioCacheService
									.getItem(cacheKey);

							if (audioFile.isInCache()) {
								// A removable entry is kept only when Wi-Fi is connected and
								// isItemProtected holds. Off Wi-Fi, every removable entry is
								// removed.
								final boolean protect = wifiNetwork
										&& activity.isCached(cacheKey);

								if (!protect) {
									activity.audioCacheService
											.setInCache(cacheKey, false);

									modified = true;
								}
							}
						}
					}
				}
			} else {
				// remove unprotected audio files and update the item states
				// using status info from the audio service
				final boolean trackLoaded = activity.playlist
						.matches(activity.audioService.getPlaylist());
				// When the service holds another playlist, the empty item is compared instead. The
				// later checks also require trackLoaded, so no entry is set to playing.
				final AudioItem playingItem = trackLoaded ? activity.audioService
						.getCurrentItem() : AudioItem.empty();
				final int numItems = activity.playlist.size();

				for (int i = 0; (i < numItems) && !isCancelled(); i++) {
					final AudioItem currentItem = activity.playlist.getItem(i);

					if (currentItem != null) {
						final String cacheKey = currentItem.getUri();
						final boolean match = AudioItem.isSame(currentItem, playingItem);

						// check if the file needs to be removed from the cache
						if (activity.audioCacheService.hasItem(cacheKey)) {
							final CacheItem audioFile = activity.audioCacheService
									.getItem(cacheKey);

							if (audioFile.isInCache()) {
								final boolean protect = wifiNetwork
										&& activity.isCached(cacheKey);

								if (!protect) {
									activity.audioCacheService
											.setInCache(cacheKey, false);

									modified = true;
								}
							}

							final CacheItemState currentItemState = audioFile
									.getState();

							// Queued downloads start only with auto-download on. Items whose local
							// copy is complete are skipped.
							if (wifiDownload
									&& (currentItemState == CacheItemState.QUEUED)) {
								// start the queued download if the local copy
								// is not complete
								if (currentItem.isCacheable()
										&& currentItem.isRemote()) {
									activity.audioCacheService.startDownload(
											currentItem.getUri(), false,
											false);
								}
							} else if (((currentItemState == CacheItemState.PLAYING) || (currentItemState == CacheItemState.STREAMING))
									&& (!trackLoaded || !match)) {
								// the item is no longer the one being played
								activity.audioCacheService.setStatus(cacheKey,
										CacheItemState.STOPPED);
								// Reached for an entry marked playing or streaming that is not the
								// service's current track.
								modified = true;
							}
						}

						// Only the current track is updated. A loaded but stopped track keeps its
						// state and leaves modified unchanged.
						if (trackLoaded && match) {
							// update the state of the currently playing track
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(
											cacheKey,
											CacheItemState.STREAMING);
									modified = true;
								} else {
									activity.audioCacheService.setStatus(
											cacheKey, CacheItemState.PLAYING);
									modified = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(cacheKey,
										CacheItemState.PAUSED);
								modified = true;
							}
						}
					}
				}
			}
		}

		// Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
		return new Boolean(modified);
	}

	@Override
	protected void onCancelled() {
		// nothing to do here
	}

	@Override
	protected void onPostExecute(final Object result) {
		final Boolean modified = (Boolean) result;

		// A canceled task skips the refresh even if it already changed cache entries.
		if (!isCancelled() && modified.booleanValue()) {
			// trigger a UI refresh
			final BaseAdapter listAdapter = (BaseAdapter) activity
					.getListAdapter();

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}

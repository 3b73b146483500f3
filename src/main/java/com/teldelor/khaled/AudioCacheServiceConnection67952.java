package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles connection events when binding to the {@link AudioCacheService}
 * service.
 */
final class AudioCacheServiceConnection67952 implements ServiceConnection {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new service connection.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	AudioCacheServiceConnection67952(final Audio67952 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder binder) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
				.getService();

		// Here resumed tracks the cache service binding: true while bound, false after a
		// disconnect.
		activity.cacheServiceBound = true;

		// Selects this activity's own cache file.
		activity.audioCacheService.switchCache("Audio67952_cache.dat");

	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
		activity.cacheServiceBound = false;

		// Reached when the service process dies unexpectedly, not on a normal unbind.
		activity.cacheStore = null;

	}
}

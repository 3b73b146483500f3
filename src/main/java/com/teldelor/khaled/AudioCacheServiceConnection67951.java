package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles connection events when binding to the {@link AudioCacheService}
 * service.
 */
final class AudioCacheServiceConnection67951 implements ServiceConnection {
	/**
	 * The parent activity.
	 */
	final Audio67951 activity;

	/**
	 * Creates a new service connection.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	AudioCacheServiceConnection67951(final Audio67951 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder binder) {
		// This is the same ServiceBinder cast as the audio connection. The flag set below tracks
		// the cache service binding, not the audio service.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
				.getService();

		activity.audioServiceBoundFlag = true;

		// Selects this activity's own cache file.
		activity.audioCacheService.switchCache("Audio67951_cache.dat");

	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
		activity.audioServiceBoundFlag = false;

		// Reached when the service process dies unexpectedly, not on a normal unbind.
		activity.cacheStore = null;

	}
}

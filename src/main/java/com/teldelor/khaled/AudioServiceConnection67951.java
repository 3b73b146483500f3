package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles connection events when binding to the {@link AudioService} service.
 */
final class AudioServiceConnection67951 implements ServiceConnection {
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
	AudioServiceConnection67951(final Audio67951 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder binder) {
		// Assumes the binder is a ServiceBinder; any other binder type throws ClassCastException
		// here.
		activity.audioService = (AudioService) ((ServiceBinder) binder)
				.getService();

		activity.serviceBound = true;

		// update the seek bar
		activity.updateSeekBar();


		// Blinking starts only when the service reports Paused.
		if (activity.audioService.getState() == PlaybackState.Paused) {
			activity.startTimeBlinking();
		}

		if ((activity.playlist != null) && (activity.audioService != null)) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();

			// A null and an empty service playlist are treated alike. If the lists hold the same
			// items, the activity adopts the service's instance. If the items differ, neither list
			// is replaced or cued.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// the service playlist is empty, hand it the local one
				activity.audioService.setPlaylist(activity.playlist);

				activity.audioService.applyPlaylist();

				// cue the track
				activity.audioService.setAutoPlay(false);
			} else if (activity.playlist.matches(servicePlaylist)) {
				// use the service's copy of the play list
				activity.playlist = servicePlaylist;

				activity.audioService.applyPlaylist();

				// cue the track
				activity.audioService.setAutoPlay(false);


				// trigger a UI update (if applicable)
				final PlaylistAdapter listAdapter = (PlaylistAdapter) activity
						.getListAdapter();

				if (listAdapter != null) {
					listAdapter.setPlaylist(servicePlaylist);
				}
			}


			// check if we need to rebuild the adapter
			if (activity.needsPlaylistSync) {
				// Runs whichever playlist branch was taken, but only when needsPlaylistSync is
				// set.
				activity.playTrack(0);

				activity.needsPlaylistSync = false;
			}
		}

		// Called on every connection, even when the activity has no playlist.
		activity.updateModeIndicators();
	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
		// this is called when the service is killed (usually due to the system
		// running low on memory) unexpectedly
		activity.serviceBound = false;
	}
}

package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles connection events when binding to the {@link AudioService} service.
 */
final class AudioServiceConnection67952 implements ServiceConnection {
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
	AudioServiceConnection67952(final Audio67952 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder binder) {
		// Assumes the binder is a ServiceBinder; any other binder type throws ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) binder)
				.getService();

		activity.serviceBound = true;

		// update play list views
		activity.refreshPlaybackUi();


		// restorePlayback runs only for a paused service.
		if (activity.audioService.getState() == PlaybackState.Paused) {
			Audio67952.startTimeBlinking(activity);
		}

		if ((activity.playlist != null) && (activity.audioService != null)) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();

			// Null and empty service playlists both receive the local list. With the same items,
			// the service's instance replaces the local one. With different items, nothing is
			// replaced or cued.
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
			if (activity.listNeedsRefresh) {
				// Runs after either playlist branch, but only when listNeedsRefresh is set.
				activity.playTrack(0);
				activity.listNeedsRefresh = false;
			}
		}

		// Called on every connection, even without a local playlist.
		Audio67952.updateModeIndicators(activity);
	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
		// this is called when the service is killed (usually due to the system
		// running low on memory) unexpectedly
		activity.serviceBound = false;
	}
}

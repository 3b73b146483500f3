package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager has loaded or expanded. PLAYLIST_NOT_LOADED falls back to
 * expanding, and among errors only ERROR_EXPANDING hides the spinner.
 */
public class Audio67951_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio67951 activity;

	public Audio67951_PlaylistManagerReceiver(Audio67951 activity) {
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Determine the action
    	String action = intent.getAction();
    	if ("com.teldelor.khaled.Audio67951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Remember if the service was playing the current playlist
			boolean syncPlaylist = activity.audioService != null &&
			                       (activity.audioService.getPlaylist() == null ||
			                        activity.audioService.getPlaylist().matches(activity.playlist));

  			// Copy the repeat mode and playlist mode to the new playlist
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
    		// syncPlaylist was computed before activity.playlist is replaced below; afterwards the
    		// comparison would be against the new playlist. A service with no playlist counts as
    		// playing this one.
    		Playlist thePlaylist = Audio67951_PlaylistManager.getCurrentPlaylist();
    		if (thePlaylist != null) {
    			// The saved modes override whatever modes the loaded playlist carried.
    			activity.playlist = thePlaylist;
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlayOrder(playlistMode);

            	// Update the audio service with the new playlist
    			activity.syncServicePlaylist(activity.playlist);

				// Update the list adapter
				activity.updateListAdapter(activity.getListView());

				// Update the shuffle and repeat indicators
				activity.updateModeIndicators();

				// Save the playlist
				activity.savePlaylist();

				// Hand the new playlist to the service if it was playing the old one
				if (syncPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}

				// Update the seek bar if it's the current playlist
				activity.updateSeekBar();

				// Blink the current time if the service is paused on this playlist
	            if (activity.audioService != null && activity.isServicePlayingPlaylist() &&
	            	activity.audioService.getState() == PlaybackState.Paused) {
					activity.startTimeBlinking();
				}
    		}
    	} else if ("com.teldelor.khaled.Audio67951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		activity.expandPlaylist();
    	} else if ("com.teldelor.khaled.Audio67951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Remember if the service was playing the current playlist
			boolean syncPlaylist = activity.audioService != null &&
			                       (activity.audioService.getPlaylist() == null ||
			                        activity.audioService.getPlaylist().matches(activity.playlist));

  			// Copy the repeat mode and playlist mode to the new playlist
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
    		Playlist thePlaylist = Audio67951_PlaylistManager.getCurrentPlaylist();
    		// Unlike PLAYLIST_LOADED, this path does not save or update the seek bar, and it hides
    		// the spinner even when no playlist is returned.
    		if (thePlaylist != null) {
    			activity.playlist = thePlaylist;
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlayOrder(playlistMode);

            	// Update the audio service with the new playlist
    			activity.syncServicePlaylist(activity.playlist);

				// Update the list adapter
				activity.updateListAdapter(activity.getListView());

				// Update the shuffle and repeat indicators
				activity.updateModeIndicators();

				// Hand the new playlist to the service if it was playing the old one
				if (syncPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
    		}

			// Hide the progress indicator
			activity.hideRefreshProgress();
		} else if ("com.teldelor.khaled.Audio67951.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws on an unknown status name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
    }
}

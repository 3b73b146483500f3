/*
 * Installs playlists produced by the playlist manager into the owning activity. On PLAYLIST_LOADED
 * or PLAYLIST_EXPANDED it takes the manager's current playlist, reapplies the stored repeat and
 * shuffle modes, relinks the audio service to it and redraws the list. A failed load triggers an
 * expansion instead, and both a finished expansion and an ERROR_EXPANDING status clear the refresh
 * spinner.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles messages from the playlist manager.
 */
public class Audio67952_PlaylistManagerReceiver extends BroadcastReceiver {
	/** Instance of parent class. */
	final Audio67952 activity;
	
	/**
	 * Sets the activity field.
	 * @param listActivity the parent list activity
	 */
	public Audio67952_PlaylistManagerReceiver(Audio67952 listActivity) {
		super();
		this.activity = listActivity;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Measured before the playlist is replaced: true when the service has no playlist or
			// one matching the old list, so below it is made to adopt the new one.
			boolean wasPlayingPlaylist = (
					this.activity.audioService != null &&
					(
					this.activity.audioService.getPlaylist() == null ||
					this.activity.audioService.getPlaylist().matches(this.activity.playlist)
					)
			);
			// Modes come from preferences, overriding whatever the loaded playlist carried.
			RepeatMode repeat = this.activity.getRepeatMode();
			PlayOrder shuffle = this.activity.getPlaylistMode();
						
			Playlist playlist = Audio67952_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// Set this playlist on this activity's track list.
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeat);
				this.activity.playlist.setPlayOrder(shuffle);
				
				// Relink the service's playlist with the new one.
				Audio67952.relinkServicePlaylist(this.activity, this.activity.playlist);
				
				this.activity.updatePlaylistView(this.activity.getListView());
				Audio67952.updateModeIndicators(this.activity);
				// The freshly loaded list is saved straight back through the manager.
				this.activity.savePlaylist();
				
				if (wasPlayingPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.applyPlaylist();
				}
				this.activity.refreshPlaybackUi();
				// A paused service gets its time blink restarted, since refreshPlaybackUi does not
				// start it.
				if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()) {
					if (this.activity.audioService.getState() == PlaybackState.Paused) {
						// Blink the time display while paused.
						Audio67952.startTimeBlinking(this.activity);
					}
				}
			}
		} else if ("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Playlist load didn't happen, perhaps because none was saved.
			this.activity.expandPlaylist();
		} else if ("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean wasPlayingPlaylist = (
					this.activity.audioService != null &&
					(
					this.activity.audioService.getPlaylist() == null ||
					this.activity.audioService.getPlaylist().matches(this.activity.playlist)
					)
			);
			RepeatMode repeat = this.activity.getRepeatMode();
			PlayOrder shuffle = this.activity.getPlaylistMode();
						
			Playlist playlist = Audio67952_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// Set this playlist on this activity's track list.
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeat);
				this.activity.playlist.setPlayOrder(shuffle);
				
				// Relink the service's playlist with the new one.
				Audio67952.relinkServicePlaylist(this.activity, this.activity.playlist);

				this.activity.updatePlaylistView(this.activity.getListView());
				Audio67952.updateModeIndicators(this.activity);
				
				// Same hand-over as after a load, but no save and no blink restart follow an
				// expansion.
				if (wasPlayingPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.applyPlaylist();
				}
			}

			// The spinner is cleared even when the manager published no playlist.
			this.activity.hideProgressAction();
		} else if (!"com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.ERROR".equals(action)) {
			// A null status does nothing; PLAYLIST_SAVED never reaches this branch.
			String statusName = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// Only ERROR_EXPANDING stops the spinner; a name matching no constant makes
				// valueOf throw IllegalArgumentException.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideProgressAction();
					break;
					
				default:
					break;
				}
			}
		}
	}
	
}

/*
 * Applies Audio67958_PlaylistManager results to the Audio67958 activity. For a loaded or expanded
 * playlist it takes the manager's current playlist, reapplies the persisted repeat mode and play
 * order, syncs it with the playback service, and redraws the list and mode icons. A load also
 * saves the playlist back and refreshes the seek bar. A failed load starts an expansion, and any
 * expansion result, success or error, hides the refresh spinner.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67958_PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio67958 activity;

	public Audio67958_PlaylistManagerReceiver(Audio67958 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before the playlist is replaced: true when a bound service has no playlist,
			// or its playlist matches the activity's previous one, so the service then follows the
			// new playlist.
			boolean activeAudio = this.activity.audioService != null &&
			( this.activity.audioService.getPlaylist() != null ?
					this.activity.audioService.getPlaylist().matches(this.activity.playlist) : true);
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder playlistMode = this.activity.getPlaylistMode();

			Playlist loadedPlaylist = com.teldelor.khaled.Audio67958_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				this.activity.playlist = loadedPlaylist;
				// The modes come from preferences, so the user's choices override those stored
				// with the playlist.
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshListAdapter(this.activity.getListView());
				this.activity.updateModeIcons();

				this.activity.savePlaylistToFile();

				if (activeAudio)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.applyPlaylist();
				}
				this.activity.refreshSeekBar();

				// If the service is paused on this playlist, the pause blink starts again.
				if (this.activity.audioService != null && this.activity.isPlayingPlaylist())
				{
					if (this.activity.audioService.getState() == PlaybackState.Paused)
					{
						this.activity.startButtonBlink();
					}
				}
			}
		}
		else if ("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist could be loaded, so build it again.
			this.activity.expandPlaylist();
		}
		else if ("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean activeAudio = this.activity.audioService != null &&
			( this.activity.audioService.getPlaylist() != null ?
					this.activity.audioService.getPlaylist().matches(this.activity.playlist) : true);
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder playlistMode = this.activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio67958_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshListAdapter(this.activity.getListView());
				this.activity.updateModeIcons();
				if (activeAudio)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.applyPlaylist();
				}
			}
			// The spinner is hidden even when the manager had no playlist.
			this.activity.hideRefreshProgress();
		}
		else if ("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist is saved.
		}
		else if ("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS");
			// valueOf throws for a STATUS that names no PlaylistStatus; only ERROR_EXPANDING
			// changes anything.
			PlaylistStatus playlistStatus = status == null ? null : PlaylistStatus.valueOf(status);
			if (playlistStatus != null)
			{
				switch(playlistStatus)
				{
					case ERROR_EXPANDING:
						this.activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}

package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results. Loaded and expanded playlists replace the activity's, a failed
 * load triggers an expansion, and an expansion error stops the refresh animation.
 */
public class Audio67936_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio67936 activity;

	public Audio67936_PlaylistManagerReceiver(Audio67936 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the new playlist to the audio service only if it has none or is
			// playing this activity's playlist.
			boolean playbackChanged = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			// The modes are read from the stored preferences, not taken from the new playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist newPlaylist = Audio67936_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				syncPlaylistTo(activity.playlist);
				activity.bindPlaylistToList(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Only a freshly loaded playlist is saved back at once.
				activity.savePlaylist();

				if (playbackChanged) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist(); }

				activity.updateSeekBar();

				// Resume blinking the time while playback is paused.
				if (activity.progressUpdater != null && activity.audioService != null &&
						activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					activity.progressUpdater.startBlinking(); } } }
		else if ("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// If a saved playlist could not be loaded, then try to expand one.
			activity.expandPlaylist();
		} else if ("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Hand the new playlist to the audio service only if it has none or is
			// playing this activity's playlist.
			boolean playbackChanged = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist newPlaylist = Audio67936_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				syncPlaylistTo(activity.playlist);
				activity.bindPlaylistToList(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (playbackChanged) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist(); }

			}
			// The animation is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress(); }
		else if ("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing.
		} else if ("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusName = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on a status name that is not a PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case    ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		} }

	// Carries the audio service's current track and playback state over to the new
	// playlist, then hands that playlist to the service.
	private void syncPlaylistTo(Playlist target) {
		if (activity.audioService != null && target != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service already holds this exact playlist, only the playback state is
				// copied.
				if (!servicePlaylist.isIdenticalTo(activity.playlist)) {
					// A service playing an unrelated playlist keeps it, and nothing is handed
					// over.
					if (!servicePlaylist.matches(target)) {
						return;
					}
					// Find the service's current item in the new playlist, unless the
					// service playlist's current track already is that item.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(
								servicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
						AudioItem playerItem = activity.audioService.getCurrentItem();
						if (playerItem != null) {
							// Look up by item first, then by URI.
							trackIndex = target.indexOf(playerItem);
							if (trackIndex == -1) {
								trackIndex = target.indexOfUri(playerItem.getUri()); } }
						else {
							trackIndex = -1; } }
					// An item that is not found leaves the target's current track unchanged.
					if (target.isValidIndex(trackIndex)) {
						target.setCurrentIndex(trackIndex); } }
				target.setPlaybackState(activity.audioService.getState()); }
			activity.audioService.setPlaylist(target);
			activity.audioService.applyPlaylist(); } }
}

/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist takes the
 * stored repeat mode and play order, is synced to the audio service, shown in the list and updates
 * the indicators. A failed load starts an expansion, and an expansion error hides the refresh
 * spinner.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67956_PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio67956 activity;

    public Audio67956_PlaylistManagerReceiver(Audio67956 act) {
        super();
        activity = act;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service takes the new playlist if it has none or is
            // playing one that matches ours.
            boolean currentTrackOk = activity.audioService != null
                && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(
                    activity.playlist));
            // currentTrackOk, computed just above, compares the service's playlist with the
            // activity's previous playlist before it is replaced. That choice decides whether the
            // service takes the new one below.
            final RepeatMode repeatMode = activity.currentRepeatMode();
            final PlayOrder playOrder = activity.currentPlaylistMode();
            final Playlist freshPlaylist = Audio67956_PlaylistManager.getPlaylist();
            if (freshPlaylist != null) {
                // The playlist from the manager's static slot replaces the activity's playlist.
                // The stored modes are then applied because the saved file may hold different
                // ones.
                activity.playlist = freshPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                // The freshly loaded playlist is saved back through the manager.
                activity.savePlaylist();
                if (currentTrackOk == true) {
                    // The service also gets the playlist when it had none or held one matching the
                    // old playlist, even if syncServicePlaylist returned early.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                activity.updateSeekBar();
                if ((activity.audioService != null) && (activity.isPlayingThisPlaylist() == true)) {
                    // Paused playback of this playlist resumes the blinking time display after the
                    // reload.
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        activity.startDelayedProgress();
                    }
                }
            }
        } else if ("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            /*
             * The playlist could not be loaded, so build it again.
             */
            activity.expandPlaylist();
        } else if ("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The service takes the new playlist if it has none or is
            // playing one that matches ours.
            boolean currentTrackOk = activity.audioService != null
                && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(
                    activity.playlist));
            final RepeatMode repeatMode = activity.currentRepeatMode();
            final PlayOrder playOrder = activity.currentPlaylistMode();
            Playlist freshPlaylist = Audio67956_PlaylistManager.getPlaylist();
            if (freshPlaylist != null) {
                activity.playlist = freshPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Expansion follows the same steps as a load but does not save here, since the
                // expand request already asked the manager to save.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                if (currentTrackOk == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // The expansion is over whether or not a playlist came back.
            activity.hideRefreshProgress();

        } else if ("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS");
            if (status != null) {
                // PlaylistStatus.valueOf throws on an unknown status name. Only ERROR_EXPANDING
                // changes anything: it hides the spinner.
                PlaylistStatus s = PlaylistStatus.valueOf(status);
                switch (s) {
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

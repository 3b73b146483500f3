/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist is taken from
 * the manager's static slot, given the stored repeat mode and play order, shared with the audio
 * service and shown in the list. A load that found nothing starts an expansion, and an expansion
 * error stops the refresh spinner. A loaded playlist is saved again, and a paused service playing
 * it restarts the blinking elapsed time.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio67957_PlaylistManagerReceiver extends BroadcastReceiver 
{
   /**
    * Set in the constructor; the activity creates this receiver in onStart and unregisters it in
    * onStop.
    */
   final Audio67957 activity;

   public Audio67957_PlaylistManagerReceiver(Audio67957 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Hand the new playlist to the service unless the service is
         // missing or plays a playlist with other tracks
         boolean resendPlaylist = true;
         if ((activity.audioService == null)
               || ((activity.audioService.getPlaylist() != null)
                     && !activity.audioService.getPlaylist().matches(activity.playlist))) {
            resendPlaylist = false;
         }
         RepeatMode repeat = activity.getRepeatMode();
         PlayOrder playOrder = activity.getPlaylistMode();
         // Nothing changes when the manager slot is empty.
         Playlist playlist = Audio67957_PlaylistManager.getPlaylist();
         if (playlist != null) {
            activity.playlist = playlist;
            activity.playlist.setRepeatMode(repeat);
            activity.playlist.setPlayOrder(playOrder);
            activity.shareWithService(activity.playlist);
            activity.updateListAdapter(activity.getListView());
            activity.updateShuffleIndicator(activity.getPlaylistMode());
            activity.updateRepeatIndicator(activity.getRepeatMode());

            // Writes the loaded playlist back through the manager.
            activity.savePlaylist();

            if (resendPlaylist) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.applyPlaylist();
            }
 
            activity.updateSeekBar();
         
            if (activity.audioService != null) {
               if (activity.isPlayingPlaylist()) {
                  // A paused service restarts the elapsed-time blinking, since the views were just
                  // refreshed.
                  if (activity.audioService.getState() == PlaybackState.Paused) {
                     // Post seekUpdateRunnable and set it to close the
                     // seek bar/elapsed time
                     if (activity.delayedProgress != null) {
                        // Close seek bar and elapsed controls after a short delay
                        activity.delayedProgress.startBlinking();
                     }
                  }
               }
            }
         }
      } else if ("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // A failed load falls back to building the playlist from the track resources.
         activity.expandPlaylist();
      } else if ("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         // Hand the new playlist to the service unless the service is
         // missing or plays a playlist with other tracks
         boolean resendPlaylist = true;
         if ((activity.audioService == null)
               || ((activity.audioService.getPlaylist() != null)
                     && !activity.audioService.getPlaylist().matches(activity.playlist))) {
            resendPlaylist = false;
         }
         RepeatMode repeat = activity.getRepeatMode();
         PlayOrder playOrder = activity.getPlaylistMode();
         Playlist playlist = Audio67957_PlaylistManager.getPlaylist();
         if (playlist != null) {
            activity.playlist = playlist;
            activity.playlist.setRepeatMode(repeat);
            activity.playlist.setPlayOrder(playOrder);
            activity.shareWithService(activity.playlist);
            activity.updateListAdapter(activity.getListView());
            activity.updateShuffleIndicator(activity.getPlaylistMode());
            activity.updateRepeatIndicator(activity.getRepeatMode());

            if (resendPlaylist) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.applyPlaylist();
            }
         }

         // Runs even when no playlist was produced, so the spinner never stays after an expansion
         // reply.
         activity.hideRefreshProgress();
      } else if ("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         // Nothing to do when the playlist has been saved
      } else if ("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.ERROR".equals(action)) {
         String statusString = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS");
         if (statusString != null) {
            // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an effect.
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

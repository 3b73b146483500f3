/*
 * Connects Audio67957 to the playback service once binding completes. On connect it stores the
 * service, marks it bound, refreshes the seek bar and starts blinking if playback is paused. It
 * then reconciles the screen's playlist with the service's, plays track 0 if refreshPending is set
 * and updates the shuffle and repeat indicators. On disconnect it only clears serviceBound and
 * leaves audioService assigned.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
   final Audio67957 audio;
   PlaybackServiceConnection(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceBound = true;
      this.audio.updateSeekBar();
      // The seek bar is updated before this check, so the paused position is already shown when
      // blinking starts.
      if (this.audio.audioService.getState() == PlaybackState.Paused) {
         this.audio.delayedProgress.startBlinking();
      }

      if (this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         // A non-empty service playlist that matches is adopted, and the screen and adapter switch
         // to the service's instance. One that doesn't match is left untouched on both sides.
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (this.audio.playlist.matches(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.applyPlaylist();
               // Auto-play is switched off here and in the else branch, so applying a playlist
               // never starts playback by itself.
               this.audio.audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // An empty or missing service playlist is replaced with the screen's, so the service
            // takes over what the screen shows.
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.applyPlaylist();
            this.audio.audioService.setAutoPlay(false);
         }

         // refreshPending asks for playback from the first track. It is cleared after playTrack,
         // so a later reconnect doesn't start it again.
         if (this.audio.refreshPending) {
            this.audio.playTrack(0);
            this.audio.refreshPending = false;
         }
      }

      // The indicators are read after the playlist is settled, so they reflect the service's
      // current modes.
      this.audio.updateShuffleIndicator(this.audio.getPlaylistMode());
      this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.audio.serviceBound = false;
   }
}

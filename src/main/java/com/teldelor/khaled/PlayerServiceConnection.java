/*
 * Links the activity to the playback service and syncs state on connect. It stores the service,
 * refreshes the seek bar and resumes blinking when playback is paused. It then reconciles
 * playlists, plays the first track if a selection was pending, and refreshes the shuffle and
 * repeat indicators. Disconnect only clears the bound flag.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio67936 activity;

    PlayerServiceConnection(Audio67936 audio) {
        this.activity = audio;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder)iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            this.activity.progressUpdater.startBlinking();
        }
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's playlist. A matching one
            // replaces the activity's copy and the adapter's, so both share the service instance.
            // Any other service playlist is left as it is.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setAutoPlay(false);
            } else if (this.activity.playlist.matches(playlist)) {
                this.activity.playlist = playlist;
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setAutoPlay(false);
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Checked after reconciliation, so track 0 is chosen once the playlists have been
            // settled.
            if (this.activity.pendingSelection) {
                this.activity.playTrack(0);
                this.activity.pendingSelection = false;
            }
        }
        this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceBound = false;
    }
}

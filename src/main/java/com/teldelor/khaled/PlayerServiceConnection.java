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
        // The binder must be a ServiceBinder wrapping an AudioService, or these casts throw.
        this.activity.audioService = (AudioService) ((ServiceBinder)iBinder).getService();
        this.activity.audioServiceBound = true;
        this.activity.refreshControls();
        Audio67936.access$3900();
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            Audio67936.access$6400(this.activity);
        }
        // Playlist syncing runs only when the activity already holds a playlist.
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // An empty service list takes the activity's playlist; a matching nonempty list stays
            // in the service and replaces the activity's and adapter's copies. A nonmatching
            // nonempty list is left as it is.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyPlaylist();
                AudioService audioService = this.activity.audioService;
                audioService.setCurrentIndex(Audio67936.access$4600());
            } else if (this.activity.playlist.matches(playlist)) {
                this.activity.playlist = playlist;
                this.activity.audioService.applyPlaylist();
                AudioService audioService2 = this.activity.audioService;
                audioService2.setCurrentIndex(Audio67936.access$4600());
                Audio67936.access$4600();
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            Audio67936.access$4600();
            if (this.activity.playOnConnect) {
                Audio67936.access$7200(this.activity);
                Audio67936.access$7300(this.activity);
            }
        }
        Audio67936.access$6700(this.activity);
    }

    public void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.activity.audioServiceBound = false;
    }
}

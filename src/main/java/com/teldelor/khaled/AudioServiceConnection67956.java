/*
 * Stores the bound AudioService in the Audio67956 activity and reconciles the two playlists. If
 * the service holds a non-empty playlist that matches the activity's, the activity adopts the
 * service's instance. If the service holds none or an empty one, it is given the activity's
 * playlist. In either case autoplay is turned off.
 */
package com.teldelor.khaled;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection67956
    implements ServiceConnection
{

    AudioServiceConnection67956(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        // A paused service starts the delayed progress display right after binding.
        if(audio.audioService.getState() == PlaybackState.Paused)
            audio.startDelayedProgress();
        if(audio.playlist != null && audio.audioService != null)
        {
            Playlist playlist = audio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                if(audio.playlist.matches(playlist))
                {
                    audio.playlist = playlist;
                    audio.audioService.applyPlaylist();
                    audio.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)audio.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.applyPlaylist();
                audio.audioService.setAutoPlay(false);
            }
            // This runs after the playlists are reconciled, so track 0 plays from the synced
            // playlist, and the flag is cleared so it plays only once.
            if(audio.refreshOnResume)
            {
                audio.playTrack(0);
                audio.refreshOnResume = false;
            }
        }
        audio.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; the audioService reference is kept.
        audio.serviceBound = false;
    }

    final Audio67956 audio;
}

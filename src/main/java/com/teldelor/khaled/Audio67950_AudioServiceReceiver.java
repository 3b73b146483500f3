/*
 * Turns the audio service's broadcasts into UI updates on the Audio67950 activity, and does so
 * only while the service is playing that activity's playlist. The action string picks the branch.
 * State changes set the play/pause buttons, seek bar, time text and time blinking, then refresh
 * the list. Position changes move the seek bar and time text. Now-playing text and error
 * broadcasts set the track title.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
* This class receives broadcast messages from the audio service. The
* onReceive() method is executed on the UI thread.
*/
public class Audio67950_AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views and service reference every broadcast updates.
	 */
	final Audio67950 activity;

	public Audio67950_AudioServiceReceiver(Audio67950 activity) {
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only update the ListView if it's the audio service's current playlist
		if (activity.isServicePlayingPlaylist()) {
			if ("com.teldelor.khaled.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.teldelor.khaled.extra.STATE");
				int playerType = intent.getIntExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or does not name a
				// PlaybackState constant.
				PlaybackState playbackState = PlaybackState.valueOf(playbackStateText);
				switch (playbackState) {
				case Preparing:
					// The title comes from the service only when the activity holds a service
					// reference; the buttons, blinking and time reset run either way.
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
    				// Preparing puts the seek bar at 0 and the time at "0:00", so a new track
    				// starts its display from the beginning.
    				if (activity.seekBar != null)
    					activity.seekBar.setProgress(0);
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlinking();

					// Reset track title if it hasn't been reset already by the service
					if (activity.statusText != null &&
						activity.statusText.equals(activity.getString(R.string.no_track)) == false)
					{
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlinking();
					break;
				default:
					break;
				}
    			// This runs after every state change, whatever the state, so the list rows redraw
    			// against the new playback state.
    			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
    			if (listAdapter != null)
    				listAdapter.notifyDataSetChanged();
			} else if ("com.teldelor.khaled.broadcast.POSITION_CHANGED".equals(action)) {
    			if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The seek bar and the time text get the same position value, so the two stay
					// in step.
					activity.setCurrentTimeText(TimeFormatter.format(position));
    			}
			} else if ("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string instead of a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = activity.getString(R.string.no_track);
				else {
					// Clear the track title if the player is stopped
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped &&
						activity.statusText != null &&
						activity.statusText.equals(activity.getString(R.string.no_track)) == false)
					{
						nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.teldelor.khaled.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes
			} else if ("com.teldelor.khaled.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
    }
}

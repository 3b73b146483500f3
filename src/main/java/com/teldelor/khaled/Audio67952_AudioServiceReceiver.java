/*
 * Reacts to playback broadcasts from the audio service by updating the owning activity's controls,
 * and ignores all of them unless the service is playing the activity's own playlist. State changes
 * switch the play/pause buttons, blink the time while paused and reset the bar on stop, then
 * redraw the list rows; position and now-playing broadcasts update the seek bar and title, and
 * error broadcasts put their message in the title.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles messages from the audio service.
 */
public class Audio67952_AudioServiceReceiver extends BroadcastReceiver {
	/** Instance of parent class. */
	final Audio67952 activity;
	
	/**
	 * Sets the activity field.
	 * @param listActivity the parent list activity
	 */
	public Audio67952_AudioServiceReceiver(Audio67952 listActivity) {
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
		
		// Every broadcast is dropped when the service is disconnected or on another playlist.
		if (this.activity.isPlayingThisPlaylist()) {
			if ("com.teldelor.khaled.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.teldelor.khaled.extra.STATE");
				// The extra must be a PlaybackState constant name: null makes valueOf throw
				// NullPointerException and an unknown name IllegalArgumentException.
				PlaybackState playerState = PlaybackState.valueOf(playerStateName);
				switch (playerState) {
				case Playing:
					this.activity.refreshPlaybackUi();
					this.activity.updatePlayPauseButtons(true);
					Audio67952.stopTimeBlinking(this.activity);
					break;
					
				case Preparing:
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
					}
					this.activity.updatePlayPauseButtons(true);
					Audio67952.stopTimeBlinking(this.activity);
					// The bar may be null after onStop, so only the time text is reset
					// unconditionally.
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTimeText("0:00");
					break;
					
				case Paused:
					this.activity.updatePlayPauseButtons(false);
					Audio67952.startTimeBlinking(this.activity);
					break;
					
				case Stopped:
					Audio67952.resetSeekBar(this.activity);
					this.activity.updatePlayPauseButtons(false);
					Audio67952.stopTimeBlinking(this.activity);
					// Clears the title after a stop unless it already shows the no-track text.
					if ((this.activity.statusText != null) &&
							!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");
					}
					break;
					
				default:
					break;
				}
				
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldelor.khaled.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					int seekPos = intent.getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPos);
					this.activity.setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String label = intent.getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT");
				// An empty label becomes the no-track text; a non-empty one is blanked while the
				// service is stopped and the title is not already the no-track text.
				if ((label == null) || (label.length() == 0)) {
					label = this.activity.getString(R.string.no_track);
				} else {
					if ((this.activity.audioService != null) &&
							(this.activity.audioService.getState() == PlaybackState.Stopped) &&
							(this.activity.statusText != null) &&
							!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
					{
						label = "";
					}
				}
				this.activity.setTrackTitle(label);
			} else if (!"com.teldelor.khaled.broadcast.TRACK_CHANGED".equals(action)
					&& "com.teldelor.khaled.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; TRACK_CHANGED is registered for but changes
				// nothing, and a null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
}

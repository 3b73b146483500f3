/*
 * Takes the player service's broadcasts and mirrors them in an Audio67936 activity's seek bar,
 * time label, title, play/pause buttons and list, working through the activity's package-private
 * fields and methods. Any broadcast is ignored unless the service is playing that activity's
 * playlist. The activity creates and registers it in onStart and unregisters it in onStop.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio67936_AudioServiceReceiver extends BroadcastReceiver {
	final Audio67936 activity;

	public Audio67936_AudioServiceReceiver(Audio67936 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Only react while this activity's playlist is the one being played.
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.teldelor.khaled.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.teldelor.khaled.extra.STATE");
				// A missing or unrecognised state extra makes valueOf throw.
				final PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				// Playing does a full seek bar refresh, which also starts the one-second progress
				// updates, and stops any blinking.
				case Playing: {
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);

					if (activity.progressUpdater != null && activity.timeCurrent != null) {
						activity.progressUpdater.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE); }
					break;
				}
				// Preparing already shows the pause button and resets the time to 0:00 while the
				// new track's title is shown.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText()); }
					activity.updatePlayPauseButtons(true);

					if (activity.progressUpdater != null && activity.timeCurrent != null) {
						activity.progressUpdater.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE); }
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0); }
					activity.setCurrentTimeText("0:00");
					break;
				// Paused only swaps the buttons and starts the blinking time; the bar keeps its
				// position.
				case Paused:
					activity.updatePlayPauseButtons(false);

					if (activity.progressUpdater != null) {
						activity.progressUpdater.startBlinking(); }
					break;
				case Stopped: {
					// The activity drops its seek bar reference in onStop, so it is looked up
					// again here.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar); }
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0); }
					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);

					if (activity.progressUpdater != null && activity.timeCurrent != null) {
						activity.progressUpdater.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE); }

					// Clear the track title unless it already shows the "no track" text.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle(""); }
					break;
				}
				default:
				}
				// The list is redrawn after any state broadcast so row states follow playback.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); } }
			else if ("com.teldelor.khaled.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the activity holds no seek bar reference.
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text is replaced by the "no track" string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null) { // Keep the title cleared once playback has stopped.
					if (activity.audioService.getState() == PlaybackState.Stopped &&	activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						nowPlayingText = ""; }
				activity.setTrackTitle(nowPlayingText);
			
			}
			else if ("com.teldelor.khaled.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title area, and only when present.
				String message = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message); } } }
	}

}

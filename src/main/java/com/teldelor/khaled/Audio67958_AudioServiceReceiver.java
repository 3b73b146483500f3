/*
 * Mirrors playback-service broadcasts into the Audio67958 activity's controls between its onStart
 * and onStop. Every broadcast is ignored unless the service is playing the activity's own
 * playlist. State changes switch the play and pause buttons, the pause blink, the seek bar and the
 * title, and then redraw the list. Position updates move the seek bar and the current time, while
 * now-playing text and error messages replace the title.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio67958_AudioServiceReceiver extends BroadcastReceiver
{
	final Audio67958 activity;

	public Audio67958_AudioServiceReceiver(Audio67958 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!this.activity.isPlayingPlaylist())
		{
			return;
		}
		if ("com.teldelor.khaled.broadcast.STATE_CHANGED".equals(action))
		{
			String stateValue = intent.getStringExtra("com.teldelor.khaled.extra.STATE");
			int playerType = intent.getIntExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
			// valueOf throws if the STATE extra is missing or names no PlaybackState.
			PlaybackState state = PlaybackState.valueOf(stateValue);
			switch (state)
			{
				// Paused hides the pause button and starts the blink; Playing reloads the seek bar
				// from the service.
				case Paused:
					this.activity.updatePlayButtons(false);
					this.activity.startButtonBlink();
					break;
				case Playing:
					{
						this.activity.refreshSeekBar();
						this.activity.updatePlayButtons(true);
						this.activity.stopButtonBlink();
						break;
					}
				case Stopped:
					{
						this.activity.resetSeekBar();
						this.activity.updatePlayButtons(false);
						this.activity.stopButtonBlink();
						// The title is blanked unless it already shows the no_track text, so that
						// text survives a stop.
						if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
						{
							this.activity.setTrackTitle("");
						}
						break;
					}
				case Preparing:
					if (this.activity.audioService != null)
					{
						this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
					}
					this.activity.updatePlayButtons(true);
					this.activity.stopButtonBlink();
					if (this.activity.seekBar != null)
					{
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTime("0:00"); //$NON-NLS-1$
					break;
				default:
					break;
			}
			// The list is redrawn for every state, so row highlights follow the service.
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.teldelor.khaled.broadcast.POSITION_CHANGED".equals(action))
		{
			if (this.activity.seekBar != null)
			{
				int sp = intent.getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", 0);
				this.activity.seekBar.setProgress(sp);
				String timeCode = TimeFormatter.format(sp);
				this.activity.setCurrentTime(timeCode);
			}
		}
		else if ("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String text = intent.getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT");
			if (text == null || text.length() == 0)
			{
				text = this.activity.getString(R.string.no_track);
			}
			else
			{
				if (this.activity.audioService != null)
				{
					// While stopped, new text is replaced by an empty title unless the title
					// already shows no_track.
					if (this.activity.audioService.getState() == PlaybackState.Stopped)
					{
						if (this.activity.statusText != null
								&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
			}
			this.activity.setTrackTitle(text);
		}
		else if (!"com.teldelor.khaled.broadcast.TRACK_CHANGED".equals(action)
				&& "com.teldelor.khaled.broadcast.ERROR".equals(action))
		{
			// TRACK_CHANGED, though registered, reaches no branch; only ERROR gets here. A missing
			// message leaves the title as it is.
			String msg = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
			if (msg != null)
			{
				this.activity.setTrackTitle(msg);
			}
		}
	}
}

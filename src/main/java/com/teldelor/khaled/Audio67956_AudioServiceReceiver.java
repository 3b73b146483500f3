/*
 * Passes the audio service's broadcasts to the activity's player controls, and only while the
 * service's playlist matches the activity's own. State changes switch the play and pause buttons,
 * seek bar, title and paused blinking, and then redraw the list rows. Position, now-playing text
 * and error broadcasts update the seek bar, current time and title directly.
 */
package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio67956_AudioServiceReceiver extends BroadcastReceiver {
    final Audio67956 activity;

    public Audio67956_AudioServiceReceiver(Audio67956 act) {
        super();
        activity = act;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        // Every broadcast is dropped while the service plays another playlist or is not connected,
        // so those events do not change the controls.
        if (activity.isPlayingThisPlaylist() == false) {
            return;
        }
        if ("com.teldelor.khaled.broadcast.STATE_CHANGED".equals(action)) {
            final String stateString = intent.getStringExtra("com.teldelor.khaled.extra.STATE");
            final int playerType = intent.getIntExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
            // PlaybackState.valueOf throws if the STATE extra is missing or unknown.
            switch (PlaybackState.valueOf(stateString)) {
            case Playing:
                activity.updateSeekBar();
                activity.updatePlayPauseButtons(true);
                activity.stopDelayedProgress();
                break;
            case Preparing:
                if (activity.audioService != null) {
                    // While preparing, the title comes from the service and the position is reset
                    // to 0:00 before any progress arrives.
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                }
                activity.updatePlayPauseButtons(true);
                activity.stopDelayedProgress();
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                activity.setCurrentTimeText("0:00");
                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                // Paused keeps the pause state visible by blinking the current time.
                activity.startDelayedProgress();
                break;
            case Stopped:
                activity.resetSeekBar();
                activity.updatePlayPauseButtons(false);
                activity.stopDelayedProgress();
                // On stop the title is cleared, unless it already shows the no_track text.
                if ((activity.statusText != null)
                    && (activity.statusText.equals(activity.getString(R.string.no_track)) == false)) {
                    activity.setTrackTitle("");
                }
                break;
            default:
                break;
            }
            // The rows are redrawn after any state change so they reflect the new playback state.
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.teldelor.khaled.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates apply only once the seek bar has been found.
            if (activity.seekBar != null) {
                final int seekPosition = intent.getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(seekPosition);
                activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
        } else if ("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String extraText = intent.getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A real text is blanked while the service is stopped
            // and the title is not no_track, so a stopped player shows no stale title.
            if ((extraText == null) || (extraText.length() == 0)) {
                extraText = activity.getString(R.string.no_track);
            } else {
                if (activity.audioService != null) {
                    final PlaybackState state = activity.audioService.getState();
                    if ((state == PlaybackState.Stopped) && (activity.statusText != null)
                        && (activity.statusText.equals(activity.getString(R.string.no_track)) == false)) {
                        extraText = "";
                    }
                }
            }
            activity.setTrackTitle(extraText);
        } else if ("com.teldelor.khaled.broadcast.TRACK_CHANGED".equals(action)) {
            // Track changes are ignored.
        } else if ("com.teldelor.khaled.broadcast.ERROR".equals(action)) {
            final String errorMessage = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                // Errors replace the title only when a message is present.
                activity.setTrackTitle(errorMessage);
            }
        }

    }
}

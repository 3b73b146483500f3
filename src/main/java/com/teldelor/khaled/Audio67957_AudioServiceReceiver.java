package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver class that receives broadcasts of playback progress and updates music
 * player view
 */
public class Audio67957_AudioServiceReceiver extends BroadcastReceiver {
   /**
    * Reads and updates the activity's fields and views directly.
    */
   final Audio67957 activity;

   public Audio67957_AudioServiceReceiver(Audio67957 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the service plays this activity's tracks, so progress
         // from another playlist never moves these controls.
         if (activity.isPlayingPlaylist()) {
            if ("com.teldelor.khaled.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.teldelor.khaled.extra.STATE");
               // valueOf throws on a missing or unknown state name, so the service must send an
               // exact PlaybackState constant name.
               PlaybackState playbackState = PlaybackState.valueOf(state);
               switch (playbackState) {
               // Resets the time to 0:00, shows the play button and stops the hide timer. It also
               // clears the title unless the title already shows the "no track" text.
               case Stopped:
                  if (activity.seekBar == null) {
                     activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                  }
                  if (activity.seekBar != null) {
                     activity.seekBar.setProgress(0);
                  }
                  activity.setCurrentTimeText("0:00");
                  activity.updatePlayPauseButtons(false);
                  
                  // Cancel timer runnable
                  if (activity.delayedProgress != null) {
                     // Cancel any delayed posting of seekUpdateRunnable and clear it
                     if (activity.currentTimeView != null) {
                        // The timer is cancelled only when the time view was found, so the view
                        // can be made visible again.
                        activity.delayedProgress.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }
                  if ((activity.statusText != null)
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                     activity.setTrackTitle("");
                  }
                  break;
               case Preparing:
                  if (activity.audioService != null) {
                     activity.setTrackTitle(activity.audioService.getNowPlayingText());  // Show name of track in seek bar
                  }
                  activity.updatePlayPauseButtons(true);

                  // Show seek bar / elapsed time controls
                  if (activity.delayedProgress != null && activity.currentTimeView != null) {
                     // Cancel any delayed posting of seekUpdateRunnable and clear it
                     activity.delayedProgress.stopBlinking();
                     activity.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (activity.seekBar != null) {
                     activity.seekBar.setProgress(0);    // while seek bar is blank
                  }
                  activity.setCurrentTimeText("0:00");   // while elapsed time is blank
                  break;
               case Playing:
                  activity.updateSeekBar();
                  activity.updatePlayPauseButtons(true);
                  
                  // Show seek bar / elapsed time controls
                  if (activity.delayedProgress != null && activity.currentTimeView != null) {
                     // Cancel any delayed posting of seekUpdateRunnable and clear it
                     activity.delayedProgress.stopBlinking();
                     activity.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  
                  break;
               case Paused:
                  activity.updatePlayPauseButtons(false);
                  // Post seekUpdateRunnable and set it to close the
                  // seek bar/elapsed time
                  if (activity.delayedProgress != null) {
                     // Close seek bar and elapsed controls after a short delay
                     activity.delayedProgress.startBlinking();
                  }

                  break;
               default:
                  break;
               }
               
               // Notify list adapter that the state of the list elements may have changed
               BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.teldelor.khaled.broadcast.POSITION_CHANGED".equals(action)) {
               // See how far into the track we are.
               
               if (activity.seekBar != null) {
                  // A missing extra counts as position 0.
                  int seekto = intent.getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", 0);
                  activity.seekBar.setProgress(seekto);
                  String currTime = TimeFormatter.format(seekto);
                  activity.setCurrentTimeText(currTime);
               }
               
            } else if ("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // This is the name of the current track unless empty.
               String text = intent.getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the "no track" placeholder. While stopped, new non-empty text
               // is blanked unless the title already shows the placeholder.
               if ((text == null) || (text.length() == 0)) {
                  text = activity.getString(R.string.no_track);
               } else if ((activity.audioService != null) &&
                     (activity.audioService.getState() == PlaybackState.Stopped) &&
                     (activity.statusText != null)
                     && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                  text = "";
               }
               activity.setTrackTitle(text);
            } else if ("com.teldelor.khaled.broadcast.TRACK_CHANGED".equals(action)) {
               // Nothing to do here
            } else if ("com.teldelor.khaled.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE");
               // A broadcast without a message leaves the title unchanged.
               if (errorMessage != null) {
                  activity.setTrackTitle(errorMessage);
               }
            }
         }
   }
}

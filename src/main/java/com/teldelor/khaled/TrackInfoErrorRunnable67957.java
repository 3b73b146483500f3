/*
 * Shows an error toast in place of the track info dialog when a lookup on Audio67957 fails, after
 * closing the progress dialog.
 */
package com.teldelor.khaled;

import android.widget.Toast;

final class TrackInfoErrorRunnable67957 implements Runnable {
   final Audio67957 audio;
   TrackInfoErrorRunnable67957(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Closes dialog 3 and shows a long toast.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

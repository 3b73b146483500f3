/*
 * When the dialog is cancelled, stops a pending Audio67957 track-info lookup. It cancels
 * trackInfoTask with interruption allowed, clears the task and item references and removes dialog
 * 3. With no task, cancelling does nothing.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
   final Audio67957 audio;
   CancelTaskListener(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (this.audio.trackInfoTask != null) {
         this.audio.trackInfoTask.cancel(true);
         this.audio.trackInfoTask = null;
         this.audio.trackInfoItem = null;
         this.audio.removeDialog(3);
      }

   }
}

/*
 * Marks the Audio67957 track info as no longer showing when the dialog this listener is attached
 * to is cancelled, for example by the back key.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
   final Audio67957 audio;
   CancelDialogListener(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.audio.showingTrackInfo = false;
   }
}

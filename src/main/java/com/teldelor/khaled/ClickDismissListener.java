/*
 * Dialog button handler that clears Audio67957.showingTrackInfo on any button press, whatever
 * value which carries.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
   final Audio67957 audio;
   ClickDismissListener(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.audio.showingTrackInfo = false;
   }
}

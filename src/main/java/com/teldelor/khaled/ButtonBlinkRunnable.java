package com.teldelor.khaled;

/**
 * Each run flips currentTimeView between shown and hidden, so it must be reposted to keep
 * blinking.
 */
final class ButtonBlinkRunnable implements Runnable {
   final Audio67957 audio;
   ButtonBlinkRunnable(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      if (this.audio.currentTimeView != null) {
         // Alternates between visible and invisible so the view blinks.
         if (this.audio.playerStarted) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE.
            this.audio.currentTimeView.setVisibility(0);
         } else {
            this.audio.currentTimeView.setVisibility(4);
         }

         // After the flip, playerStarted holds the opposite of the visibility just applied.
         this.audio.playerStarted = !this.audio.playerStarted;
      }

   }
}

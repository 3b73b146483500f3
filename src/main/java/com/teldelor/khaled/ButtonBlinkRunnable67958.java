package com.teldelor.khaled;

/**
 * Each run flips currentTimeView between shown and hidden, so it must be reposted to keep
 * blinking.
 */
final class ButtonBlinkRunnable67958 implements Runnable {
   final Audio67958 audio;
   ButtonBlinkRunnable67958(Audio67958 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      if (this.audio.currentTimeView != null) {
         // Alternates between visible and invisible so the view blinks.
         if (this.audio.hasPendingUpdate) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE.
            this.audio.currentTimeView.setVisibility(0);
         } else {
            this.audio.currentTimeView.setVisibility(4);
         }

         // After the flip, hasPendingUpdate holds the opposite of the visibility just applied.
         this.audio.hasPendingUpdate = !this.audio.hasPendingUpdate;
      }

   }
}

package com.teldelor.khaled;

import android.view.View;

/**
 * Each run flips currentTimeView between shown and hidden, so it must be reposted to keep
 * blinking.
 */
final class BlinkRunnable67958 implements Runnable {
   final Audio67958 audio;
   BlinkRunnable67958(Audio67958 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      if (this.audio.currentTimeView != null) {
         // Alternates between visible and invisible so the view blinks.
         if (this.audio.blinkVisible) {
            this.audio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.audio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         // After the flip, blinkVisible holds the opposite of the visibility just applied.
         this.audio.blinkVisible = !this.audio.blinkVisible;
      }

   }
}

/*
 * Copies the playback position into the Audio67958 seek bar and time text, then reposts
 * audio.progressTicker after 1000 ms while the service reports playing. When playback stops, no
 * further update is scheduled until something posts it again.
 */
package com.teldelor.khaled;

final class ProgressUpdateRunnable67958 implements Runnable {
   final Audio67958 audio;
   ProgressUpdateRunnable67958(Audio67958 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      if (this.audio.audioService != null) {
         if (this.audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();
            // For -1 the text reads "0:00", while setProgress is still given the raw value.
            if (position != -1) {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime(TimeFormatter.format(position));
            } else {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime("0:00");
            }

            // Reposting only while playing stops the one-second updates once the player pauses or
            // stops.
            if (this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.progressTicker, 1000L);
            }
         } else {
         }
      }

   }
}

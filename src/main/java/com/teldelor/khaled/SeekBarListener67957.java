/*
 * Turns user drags on the seek bar into seeks for Audio67957. Only user changes count, and only
 * while a service is bound.
 */
package com.teldelor.khaled;

import android.widget.SeekBar;

final class SeekBarListener67957 implements SeekBar.OnSeekBarChangeListener {
   final Audio67957 audio;
   SeekBarListener67957(Audio67957 audio) {
      this.audio = audio;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && this.audio.audioService != null) {
         // The service seeks only when the shown playlist is the one playing, but the time text
         // follows the thumb either way.
         if (this.audio.isPlayingPlaylist()) {
            this.audio.audioService.seekTo(progress);
         }

         this.audio.setCurrentTimeText(TimeFormatter.format(progress));
      }

   }

   /**
    * Touch start and stop need no handling, because seeking already happens on each progress
    * change.
    */
   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}

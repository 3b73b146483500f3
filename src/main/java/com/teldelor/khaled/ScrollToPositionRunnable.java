/*
 * Scrolls the given ScrollView vertically to Audio67957.trackInfoScrollY with a horizontal offset
 * of 0. The offset is read when run, not when constructed.
 */
package com.teldelor.khaled;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
   final Audio67957 audio;
   final ScrollView view;
   ScrollToPositionRunnable(Audio67957 audio, ScrollView view) {
      this.audio = audio;
      this.view = view;
   }

   @Override
   public final void run() {
      ScrollView scrollView = this.view;
      int scrollY = this.audio.trackInfoScrollY;
      scrollView.scrollTo(0, scrollY);
   }
}

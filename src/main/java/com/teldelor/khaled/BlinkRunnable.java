/*
 * Each run toggles the activity's current-time view between visible and invisible, so repeated
 * runs make it blink.
 */
package com.teldelor.khaled;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio67936 activity;

    BlinkRunnable(Audio67936 audio) {
        this.activity = audio;
    }

    public void run() {
        if (this.activity.timeCurrent != null) {
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // Flipped after each change so the next run applies the opposite state.
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}

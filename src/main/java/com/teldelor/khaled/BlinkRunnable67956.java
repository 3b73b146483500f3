/*
 * Each run flips the current-time view between visible and invisible, then inverts blinkVisible so
 * the next run does the opposite.
 */
package com.teldelor.khaled;

import android.view.View;

final class BlinkRunnable67956
    implements Runnable
{

    BlinkRunnable67956(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void run()
    {
        // With no view there is nothing to toggle, and the flag stays as it is.
        if(audio.currentTimeView == null)
            return;
        // View.INVISIBLE keeps the view's layout space.
        if(audio.blinkVisible)
            audio.currentTimeView.setVisibility(View.VISIBLE);
        else
            audio.currentTimeView.setVisibility(View.INVISIBLE);
        audio.blinkVisible = !audio.blinkVisible;
    }

    final Audio67956 audio;
}

/*
 * Each run flips the current-time view between visible and hidden, so posting it repeatedly makes
 * the time blink. The shared blinkVisible flag carries the phase from one run to the next.
 */
package com.teldelor.khaled;

import android.view.View;

final class AudioBlinkRunnable
    implements Runnable
{

    AudioBlinkRunnable(Audio67950 audio67950)
    {
        audio = audio67950;
    }

    @Override
    public final void run()
    {
        if(audio.currentTimeView == null)
            return;
        // View.INVISIBLE keeps the view's layout space.
        if(audio.blinkVisible)
            audio.currentTimeView.setVisibility(View.VISIBLE);
        else
            audio.currentTimeView.setVisibility(View.INVISIBLE);
        audio.blinkVisible = !audio.blinkVisible;
    }

    final Audio67950 audio;
}

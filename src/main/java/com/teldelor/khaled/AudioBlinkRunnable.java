package com.teldelor.khaled;

/**
 * One blink step shows or hides currentTimeView, then flips blinkVisible for the next call.
 */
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
        // 4 is View.INVISIBLE, which keeps the view's layout space; 0 is View.VISIBLE.
        if(audio.blinkVisible)
            audio.currentTimeView.setVisibility(0);
        else
            audio.currentTimeView.setVisibility(4);
        boolean nextVisible;
        if(!audio.blinkVisible)
            nextVisible = true;
        else
            nextVisible = false;
        audio.blinkVisible = nextVisible;
    }

    final Audio67950 audio;
}

package com.teldelor.khaled;

/**
 * One blink step shows or hides currentTimeView, then flips blinkVisible for the next call.
 */
final class TimerTickCallback
    implements Runnable
{

    TimerTickCallback(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void run()
    {
        if(audio.currentTimeView == null)
            return;
        // 4 is View.INVISIBLE, which keeps the view's layout space; 0 is View.VISIBLE.
        if(audio.unusedFlag)
            audio.currentTimeView.setVisibility(0);
        else
            audio.currentTimeView.setVisibility(4);
        boolean nextVisible;
        if(!audio.unusedFlag)
            nextVisible = true;
        else
            nextVisible = false;
        audio.unusedFlag = nextVisible;
    }

    final Audio67956 audio;
}

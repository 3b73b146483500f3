/*
 * Copies the playback service's position into the seek bar and the time text, then reposts
 * progressUpdater one second later while playing. Rescheduling stops once playback stops or the
 * service or seek bar is missing.
 */
package com.teldelor.khaled;

final class AudioProgressRunnable
    implements Runnable
{

    AudioProgressRunnable(Audio67950 audio67950)
    {
        audio = audio67950;
    }

    @Override
    public final void run()
    {
        if(audio.audioService != null)
            if(audio.seekBar != null)
            {
                int i = audio.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the text shows 0:00 instead
                // of a formatted time.
                if(i != -1)
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTimeText("0:00");
                }
                if(audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
            } else
            {
            }
    }

    final Audio67950 audio;
}

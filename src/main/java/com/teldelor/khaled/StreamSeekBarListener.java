/*
 * Applies user drags of the seek bar. The time text always follows the thumb, but the service
 * seeks only when isServicePlayingPlaylist holds.
 */
package com.teldelor.khaled;

import android.widget.SeekBar;

final class StreamSeekBarListener
    implements SeekBar.OnSeekBarChangeListener
{

    StreamSeekBarListener(Audio67950 audio67950)
    {
        audio = audio67950;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        // Calls to setProgress from code arrive with fromUser false and are ignored, so progress
        // updates never turn into seeks.
        if(fromUser && audio.audioService != null)
        {
            if(audio.isServicePlayingPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTimeText(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio67950 audio;
}

/*
 * Handles seek bar drags for Audio67956; only changes made by the user count, and only while a
 * playback service is bound.
 */
package com.teldelor.khaled;

import android.widget.SeekBar;

final class SeekBarListener67956
    implements SeekBar.OnSeekBarChangeListener
{

    SeekBarListener67956(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if(fromUser && audio.audioService != null)
        {
            // The service seeks only when it plays this playlist, but the time text follows the
            // thumb anyway; for example, 3723000 ms shows 1:02:03.
            if(audio.isPlayingThisPlaylist())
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

    final Audio67956 audio;
}

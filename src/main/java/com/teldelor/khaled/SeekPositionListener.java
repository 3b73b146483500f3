/*
 * Seek handling for Audio67958: a user drag seeks the bound service only when isPlayingPlaylist
 * holds, and always updates the shown time.
 */
package com.teldelor.khaled;

import android.widget.SeekBar;

final class SeekPositionListener
    implements SeekBar.OnSeekBarChangeListener
{

    SeekPositionListener(Audio67958 audio67958)
    {
        audio = audio67958;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        // Changes made by code rather than the user are ignored, so setting the progress never
        // triggers a seek.
        if(fromUser && audio.audioService != null)
        {
            if(audio.isPlayingPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTime(TimeFormatter.format(i));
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

    final Audio67958 audio;
}

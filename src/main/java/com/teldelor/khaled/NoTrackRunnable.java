/*
 * Closes dialog 3 of an Audio67956 screen and shows a long toast that track info is unavailable,
 * changing nothing else on the screen.
 */
package com.teldelor.khaled;

import android.widget.Toast;

final class NoTrackRunnable
    implements Runnable
{

    NoTrackRunnable(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio67956 audio;
}

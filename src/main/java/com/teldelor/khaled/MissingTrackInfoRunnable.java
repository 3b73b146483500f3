/*
 * Runnable that closes the track-info loading dialog of an Audio67958 screen and shows a long
 * toast saying the track info could not be fetched.
 */
package com.teldelor.khaled;

import android.widget.Toast;

final class MissingTrackInfoRunnable
    implements Runnable
{

    MissingTrackInfoRunnable(Audio67958 audio67958)
    {
        audio = audio67958;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio67958.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio67958 audio;
}

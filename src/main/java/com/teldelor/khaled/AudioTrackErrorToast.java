/*
 * Tells the user, with a long toast, that track info could not be obtained; it must run on the UI
 * thread, since it touches a dialog and a toast.
 */
package com.teldelor.khaled;

import android.widget.Toast;

final class AudioTrackErrorToast
    implements Runnable
{

    AudioTrackErrorToast(Audio67936 audio67936)
    {
        audio = audio67936;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio67936 audio;
}

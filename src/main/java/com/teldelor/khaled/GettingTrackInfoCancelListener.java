/*
 * When the loading dialog is cancelled, cancels the pending track info fetch with interruption
 * allowed, clears the task and item, and removes the dialog. It does nothing once the task is
 * cleared.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class GettingTrackInfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    GettingTrackInfoCancelListener(Audio67958 audio67958)
    {
        audio = audio67958;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.removeDialog(Audio67958.GETTING_TRACK_INFO_DIALOG);
        }
    }

    final Audio67958 audio;
}

/*
 * When the attached dialog is cancelled, cancels the pending trackInfoTask with interruption,
 * clears it and the pending item, and removes dialog 3. Nothing happens if no task is pending.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class StreamTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    StreamTaskCancelListener(Audio67950 audio67950)
    {
        audio = audio67950;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.removeDialog(3);
        }
    }

    final Audio67950 audio;
}

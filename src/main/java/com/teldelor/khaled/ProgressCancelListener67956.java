/*
 * On cancel of the dialog it is attached to, this stops a pending Audio67956 track info task with
 * cancel(true), clears the task and pendingInfoItem, and removes dialog 3; with no task set it
 * does nothing.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class ProgressCancelListener67956
    implements android.content.DialogInterface.OnCancelListener
{

    ProgressCancelListener67956(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.pendingInfoItem = null;
            audio.removeDialog(3);
        }
    }

    final Audio67956 audio;
}

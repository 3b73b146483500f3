/*
 * When the attached dialog is cancelled, cancels the pending info-load task with interruption,
 * clears it and the pending item, and removes dialog 3. Nothing happens if no task is pending.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class AudioTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    AudioTaskCancelListener(Audio67936 audio67936)
    {
        audio = audio67936;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.infoLoadTask != null)
        {
            audio.infoLoadTask.cancel(true);
            audio.infoLoadTask = null;
            audio.trackInfoItem = null;
            audio.removeDialog(3);
        }
    }

    final Audio67936 audio;
}

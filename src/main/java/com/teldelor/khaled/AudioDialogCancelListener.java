/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class AudioDialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    AudioDialogCancelListener(Audio67936 audio67936)
    {
        audio = audio67936;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67936 audio;
}

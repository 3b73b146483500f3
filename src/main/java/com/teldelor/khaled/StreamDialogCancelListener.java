/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class StreamDialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    StreamDialogCancelListener(Audio67950 audio67950)
    {
        audio = audio67950;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67950 audio;
}

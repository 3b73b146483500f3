/*
 * Sets the screen's showingTrackInfo flag back to false whenever the dialog this listener is
 * attached to is cancelled.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class CancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    CancelListener(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67956 audio;
}

/*
 * Cancel handler that clears the Audio67958 showingTrackInfo flag when the user cancels the dialog
 * it is attached to.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class TrackInfoCancelListener67958
    implements android.content.DialogInterface.OnCancelListener
{

    TrackInfoCancelListener67958(Audio67958 audio67958)
    {
        audio = audio67958;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67958 audio;
}

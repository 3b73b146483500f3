/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked;
 * the button index is ignored.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class StreamDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    StreamDialogClickListener(Audio67950 audio67950)
    {
        audio = audio67950;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67950 audio;
}

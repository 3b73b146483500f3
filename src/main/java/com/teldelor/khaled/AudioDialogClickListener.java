/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked;
 * the button index is ignored.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class AudioDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    AudioDialogClickListener(Audio67936 audio67936)
    {
        audio = audio67936;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67936 audio;
}

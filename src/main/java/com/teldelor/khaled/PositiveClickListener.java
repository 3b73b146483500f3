/*
 * Positive-button handler that marks the Audio67956 track info as no longer showing by clearing
 * its showingTrackInfo flag.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class PositiveClickListener
    implements android.content.DialogInterface.OnClickListener
{

    PositiveClickListener(Audio67956 audio67956)
    {
        audio = audio67956;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67956 audio;
}

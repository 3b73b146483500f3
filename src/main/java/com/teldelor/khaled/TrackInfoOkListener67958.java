/*
 * Clears the showing-track-info flag on the Audio67958 screen when a dialog button is clicked; the
 * button index is ignored, so any button does it.
 */
package com.teldelor.khaled;

import android.content.DialogInterface;

final class TrackInfoOkListener67958
    implements android.content.DialogInterface.OnClickListener
{

    TrackInfoOkListener67958(Audio67958 audio67958)
    {
        audio = audio67958;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio67958 audio;
}

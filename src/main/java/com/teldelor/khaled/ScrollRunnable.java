/*
 * Scrolls the given ScrollView to the Audio67956 trackInfoScrollY offset; the track info callbacks
 * reset that offset to 0 before each new dialog.
 */
package com.teldelor.khaled;

import android.widget.ScrollView;

final class ScrollRunnable
    implements Runnable
{

    ScrollRunnable(Audio67956 audio67956, ScrollView scrollview)
    {
        audio = audio67956;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio67956 audio;
    final ScrollView view;
}

/*
 * Scrolls the given ScrollView down to the activity's stored trackInfoScrollY, with the horizontal
 * offset kept at 0.
 */
package com.teldelor.khaled;

import android.widget.ScrollView;

final class StreamScrollRunnable
    implements Runnable
{

    StreamScrollRunnable(Audio67950 audio67950, ScrollView scrollview)
    {
        audio = audio67950;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio67950 audio;
    final ScrollView view;
}

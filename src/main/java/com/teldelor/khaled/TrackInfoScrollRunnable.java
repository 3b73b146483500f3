/*
 * Scrolls the given ScrollView to the track info scroll position of Audio67958, reading that value
 * when run rather than when built.
 */
package com.teldelor.khaled;

import android.widget.ScrollView;

final class TrackInfoScrollRunnable
    implements Runnable
{

    TrackInfoScrollRunnable(Audio67958 audio67958, ScrollView scrollview)
    {
        audio = audio67958;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        // Only the vertical offset is restored; x stays 0.
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio67958 audio;
    final ScrollView view;
}

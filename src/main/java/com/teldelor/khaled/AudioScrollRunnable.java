/*
 * Scrolls the given ScrollView down to the activity's stored trackInfoScrollY, with the horizontal
 * offset kept at 0.
 */
package com.teldelor.khaled;

import android.widget.ScrollView;

final class AudioScrollRunnable
    implements Runnable
{

    AudioScrollRunnable(Audio67936 audio67936, ScrollView scrollview)
    {
        audio = audio67936;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio67936 audio;
    final ScrollView view;
}

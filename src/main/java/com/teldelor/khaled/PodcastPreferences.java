package com.teldelor.khaled;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player preferences. */
final class PodcastPreferences {
    /** The "stream_type" preference, STREAM unless set. */
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}

package com.teldelor.khaled;

/** A cached track's state: its download, or its playback as the sync tasks copy it. */
enum CacheItemState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}

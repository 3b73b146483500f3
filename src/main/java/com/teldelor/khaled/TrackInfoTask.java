package com.teldelor.khaled;

/** A running track-info lookup that its screen can cancel. */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}

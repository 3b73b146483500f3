package com.teldelor.khaled;

/** The player's state, broadcast by name(). */
enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}

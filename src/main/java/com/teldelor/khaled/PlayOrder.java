package com.teldelor.khaled;

/** The order a playlist plays in. Stored by name() under "PLAYLIST_MODE". */
enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}

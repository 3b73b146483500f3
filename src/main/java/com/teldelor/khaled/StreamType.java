package com.teldelor.khaled;

/** How the player gets remote tracks. */
enum StreamType {
    STREAM
}

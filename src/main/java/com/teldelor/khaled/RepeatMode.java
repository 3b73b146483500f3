package com.teldelor.khaled;

/** Stored by name() under "REPEAT_MODE". */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}

package com.teldelor.khaled;

/** Why a playlist moves on: a user's Next, or the end of a track. */
enum AdvanceReason {
    MANUAL, COMPLETION
}

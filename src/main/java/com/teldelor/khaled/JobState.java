package com.teldelor.khaled;

/** The state of a background job that the main thread may cancel. */
enum JobState {
    PENDING, RUNNING, DONE, FAILED, CANCELLED
}

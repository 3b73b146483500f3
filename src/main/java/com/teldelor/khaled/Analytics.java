package com.teldelor.khaled;

/** Stand-in for the analytics service, which is not rebuilt here: it is never enabled. */
final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}

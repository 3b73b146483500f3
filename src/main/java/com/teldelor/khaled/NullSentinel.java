package com.teldelor.khaled;

/**
 * Holds no state; the byte constructor lets package code create it.
 */
public final class NullSentinel {
    private NullSentinel() {
    }

    NullSentinel(byte unused) {
        this();
    }
}

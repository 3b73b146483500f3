package com.teldelor.khaled;

/**
 * Holds no state; the byte constructor lets package code create it.
 */
public final class NullPlaceholder {
    private NullPlaceholder() {
    }

    NullPlaceholder(byte unused) {
        this();
    }
}

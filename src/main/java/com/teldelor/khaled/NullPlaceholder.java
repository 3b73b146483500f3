package com.teldelor.khaled;

/**
 * Holds no state; package code creates it.
 */
public final class NullPlaceholder {
    NullPlaceholder() {
    }
}

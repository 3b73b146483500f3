/*
 * Holds a shared NullSentinel instance, created when this holder class is initialized.
 */
package com.teldelor.khaled;

final class NullSentinelHolder {
    public static final NullSentinel instance = new NullSentinel();
}

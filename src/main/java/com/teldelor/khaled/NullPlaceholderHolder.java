/*
 * Holds a shared NullPlaceholder instance, created when this holder class is initialized.
 */
package com.teldelor.khaled;

final class NullPlaceholderHolder {
    public static final NullPlaceholder instance = new NullPlaceholder();
}

/*
 * Native ad provider that never works. Every setup, attach and show call reports false, readiness
 * is always false, and it measures zero by zero.
 */
package com.teldelor.khaled;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdNative extends AdProvider {
    public final boolean initialize(Activity activity) {
        return false;
    }

    protected final boolean attachView(Activity activity, View view) {
        return false;
    }

    public final boolean show(Activity activity, ViewGroup viewGroup, AdListener listener) {
        return false;
    }

    protected final int getWidth() {
        return 0;
    }

    protected final boolean isReady() {
        return false;
    }

    protected final int getHeight() {
        return 0;
    }
}

/*
 * Splash ad provider with no effect. Each setup, attach and show call returns false, isReady stays
 * false, and its width and height are zero.
 */
package com.teldelor.khaled;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdSplash extends AdProvider {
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

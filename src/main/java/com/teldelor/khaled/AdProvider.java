package com.teldelor.khaled;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the ad service's provider base, which is not rebuilt here. */
abstract class AdProvider {
    public abstract boolean initialize(Activity activity);

    protected abstract boolean attachView(Activity activity, View view);

    public abstract boolean show(Activity activity, ViewGroup container, AdListener listener);

    protected abstract int getWidth();

    protected abstract boolean isReady();

    protected abstract int getHeight();
}

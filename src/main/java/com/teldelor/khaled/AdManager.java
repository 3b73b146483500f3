package com.teldelor.khaled;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is shown, and the action that
 * was to follow the ad runs at once.
 */
final class AdManager {
    static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }
}

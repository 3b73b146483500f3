package com.teldelor.khaled;

import android.app.Activity;

/**
 * Stand-in for the analytics and ad services' lifecycle hooks, which are not rebuilt here: every
 * hook does nothing.
 */
final class ActivityLifecycleHelper {
    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onRestart() {
    }
}

package com.teldelor.khaled;

import android.app.Activity;

/** Stand-in for the ad service's start-up hook, which is not rebuilt here: it does nothing. */
final class ActivityTheme {
    static void apply(Activity activity) {
    }
}

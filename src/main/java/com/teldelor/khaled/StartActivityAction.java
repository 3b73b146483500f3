package com.teldelor.khaled;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; ActivityLauncher hands it to AdManager.runAfterAd.
 */
final class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

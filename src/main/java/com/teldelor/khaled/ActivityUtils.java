package com.teldelor.khaled;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/** Theme, action bar and common menu items of the playlist screens. */
final class ActivityUtils {

    /** The screen's theme from the manifest, or -1 when it can't be resolved. */
    static int getThemeId(Context context) {
        try {
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException | ClassCastException e) {
            return -1;
        }
    }

    static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        if (themeId != -1) {
            activity.getTheme().applyStyle(themeId, true);
        }
        applyActionBarTheme(actionBar, themeId);
    }

    static void applyActionBarTheme(ActionBar actionBar, int themeId) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /** The app's name, the share text's fallback. */
    static String getAppName(Activity activity, int themeId) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** The parent activity the manifest names for this screen, or null. */
    static String getParentActivityName(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).parentActivityName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Up goes back to the parent screen; About shows the screen's about dialog (0). */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentActivityName(activity);
            if (parent == null) {
                return false;
            }
            activity.startActivity(new Intent().setComponent(new ComponentName(activity, parent))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return true;
        }
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}

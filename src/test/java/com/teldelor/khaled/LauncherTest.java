/*
 * Checks that the manifest's launcher activity is a Launcher listing seven screens in order, and
 * that tapping row 0 starts Audio67936 with FLAG_ACTIVITY_CLEAR_TOP set.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity that the manifest names as the launcher. */
    static Launcher startLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The cast fails if the manifest's launcher is not a Launcher.
        return (Launcher) Robolectric.buildActivity(type, main).setup().get();
    }

    @Test
    public void launcherListsTheSevenScreens() throws Exception {
        ListAdapter rows = startLauncher().getListAdapter();
        assertEquals(7, rows.getCount());
        assertEquals("Playlist 67936", rows.getItem(0));
        assertEquals("Playlist 67958", rows.getItem(6));
    }

    @Test
    public void aTapStartsTheScreenOnTopOfTheLauncher() throws Exception {
        Launcher launcher = startLauncher();
        launcher.getListView().performItemClick(null, 0, 0);
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio67936.class.getName(), started.getComponent().getClassName());
        // Masking isolates the flag bit, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}

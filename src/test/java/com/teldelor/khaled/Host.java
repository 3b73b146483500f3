package com.teldelor.khaled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The system's part for the program under Robolectric: binds the real AudioService and
 * AudioCacheService and hands them the commands the screens start, and runs the started
 * IntentServices. Every media source plays as a 100-second track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Starts the screen that the launcher's row opens, as the system would. */
    Activity open(Launcher launcher, int row) throws Exception {
        ActivityController<? extends Activity> screen = start(launcher, row);
        return screen == null ? null : screen.get();
    }

    ActivityController<? extends Activity> start(Launcher launcher, int row) throws Exception {
        launcher.getListView().performItemClick(null, row, row);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(
                started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().visible();
        run();
        return screen;
    }

    /** Delivers the started service commands and idles the main thread until nothing is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            boolean bind = intent.getAction() == null || intent.getAction().endsWith(".audio.action.START");
            if (bind && (type == AudioService.class || type == AudioCacheService.class)) {
                continue; // Robolectric lists bindService intents with the started ones
            } else if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

package com.teldelor.khaled;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    /**
     * The activity is not started here; StartActivityAction is handed to AdManager.runAfterAd.
     */
    public static void startActivity(Activity activity, Intent intent) {
        AdManager.getInstance();
        AdManager.runAfterAd(activity, new StartActivityAction(activity, intent));
    }

    public static void launchNamedActivity(Activity activity, String name, String label) {
        // The name is taken relative to the app package, e.g. package com.example and name Main
        // give com.example.Main.
        String className = new StringBuilder().append(activity.getPackageName()).append(".").append(name).toString();
        try {
            Class targetClass = Class.forName(className);
            Class<Activity> activityType = Activity.class;
            if (activityType.isAssignableFrom(targetClass)) {
                Intent intent = new Intent(activity, targetClass);
                // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP: an existing instance of the target
                // comes forward and activities above it finish.
                intent.addFlags(67108864);
                AdManager.getInstance();
                AdManager.runAfterAd(activity, new StartActivityAction(activity, intent));
                return;
            }
            // Not an activity: instantiate it and invoke its runIntent methods
            Object instance = targetClass.newInstance();
            // Only methods declared on this class are scanned; each one named runIntent gets the
            // activity as its only argument.
            Method[] declaredMethods = targetClass.getDeclaredMethods();
            int length = declaredMethods.length;
            int i = 0;
            while (i < length) {
                Method method = declaredMethods[i];
                if (method.getName().equals("runIntent")) {
                    try {
                        Object[] args = new Object[1];
                        args[0] = activity;
                        method.invoke(instance, args);
                    } catch (InvocationTargetException e) {
                    }
                }
                i++;
            }
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
            String message = new StringBuilder("Unknown class '").append(className).append("' for '").append(label).append("' activity.").toString();
            Log.e("ActivityLauncher", message);
        } catch (IllegalAccessException e) {
        }
    }
}

/*
 * Starts screens for an activity, sending every start through AdManager.runAfterAd together with a
 * StartActivityAction rather than starting it directly. launchNamedActivity resolves a short name
 * against the app package. Classes that are activities get an intent. Any other class takes the
 * reflective path below, and an unknown name is logged with its label.
 */
package com.teldelor.khaled;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void startActivity(Activity activity, Intent intent) {
        AdManager.runAfterAd(activity, new StartActivityAction(activity, intent));
    }

    public static void launchNamedActivity(Activity activity, String name, String label) {
        // The name is appended after a dot, so package com.example and name Settings give
        // com.example.Settings, and a dotted name such as ui.Settings gives
        // com.example.ui.Settings.
        String className = activity.getPackageName() + "." + name;
        try {
            Class targetClass = Class.forName(className);
            if (Activity.class.isAssignableFrom(targetClass)) {
                Intent intent = new Intent(activity, targetClass);
                // An existing instance of the target comes forward and activities above it finish.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AdManager.runAfterAd(activity, new StartActivityAction(activity, intent));
                return;
            }
            // Not an activity: instantiate it and invoke its runIntent methods
            Object instance = targetClass.newInstance();
            // Each declared method named runIntent is invoked with the activity as its only
            // argument; an exception thrown inside one is caught, and the loop goes on to the next
            // method.
            for (Method method : targetClass.getDeclaredMethods()) {
                if (method.getName().equals("runIntent")) {
                    try {
                        method.invoke(instance, activity);
                    } catch (InvocationTargetException e) {
                    }
                }
            }
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
            Log.e("ActivityLauncher", "Unknown class '" + className + "' for '" + label + "' activity.");
        } catch (IllegalAccessException e) {
        }
    }
}

/*
 * Stand-in for the analytics side of the system controller: each screen tags itself with the name
 * of what it shows; the tag is logged and kept per activity, and nothing is sent anywhere.
 */
package com.nornetec.flamenco;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemCtrl {
    private static final Logger logger = LoggerFactory.getLogger(SystemCtrl.class);

    private final Map<Activity, String> currentScreens = new WeakHashMap<Activity, String>();

    public synchronized void setCurrentScreenForAnalytics(Activity activity, String screenName) {
        logger.info("analytics screen {} shown by {}", screenName, activity.getClass().getSimpleName());
        currentScreens.put(activity, screenName);
    }

    /**
     * The name the activity last tagged itself with, or null if it has not.
     */
    public synchronized String getCurrentScreen(Activity activity) {
        return currentScreens.get(activity);
    }
}

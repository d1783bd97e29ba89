/*
 * Stand-in for the analytics library's FlurryAgent: the screens open and close their sessions and
 * log their events and page views here; each call is logged and nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlurryAgent {
    private static final Logger logger = LoggerFactory.getLogger(FlurryAgent.class);

    private FlurryAgent() {
    }

    /**
     * The apiKey argument is ignored here, while the Flurry SDK uses it to identify the app's
     * project before sending anything.
     */
    public static void onStartSession(Context context, String apiKey) {
        logger.info("analytics session started for {}", context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        logger.info("analytics session ended for {}", context.getClass().getSimpleName());
    }

    public static void setLogEnabled(boolean enabled) {
        logger.info("analytics log enabled: {}", enabled);
    }

    public static void setLogEvents(boolean logEvents) {
        logger.info("analytics event log: {}", logEvents);
    }

    public static void setUserId(String userId) {
        logger.info("analytics user {}", userId);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logger.info("analytics event {} {}", eventName, parameters);
    }

    public static void onPageView() {
        logger.info("analytics page view");
    }
}

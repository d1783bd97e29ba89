/*
 * Stand-in for the analytics library's FlurryAgent: the screens open and close their sessions
 * here; each call is logged and nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlurryAgent {
    private static final Logger logger = LoggerFactory.getLogger(FlurryAgent.class);

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        logger.info("analytics session started for {}", context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        logger.info("analytics session ended for {}", context.getClass().getSimpleName());
    }
}

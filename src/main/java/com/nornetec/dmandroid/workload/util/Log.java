/*
 * Static debug and error logging for workload code. Everything goes through one SLF4J logger named
 * for the workload package, not for the caller's class.
 */
package com.nornetec.dmandroid.workload.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log of the workload classes.
 */
public final class Log {
    private static final Logger logger = LoggerFactory.getLogger("com.nornetec.dmandroid.workload");

    private Log() {
    }

    public static void d(String message) {
        logger.debug(message);
    }

    public static void e(String message) {
        logger.error(message);
    }
}

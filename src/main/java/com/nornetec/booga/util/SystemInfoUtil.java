/*
 * The count comes from the JVM and can change while the process runs.
 */
package com.nornetec.booga.util;

public class SystemInfoUtil
{
    /**
     * The processors (cores) available to the application.
     */
    public static int getAvailableProcessors()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}

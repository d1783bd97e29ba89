/*
 * Gathers device and runtime details for the application. It toggles a screen wake lock and
 * reports orientation, display size and memory. It also builds per-run result file names from the
 * device's ANDROID_ID and a timestamp, and bundles several of these values into a debug map. The
 * wake lock lives in a static field, so every caller shares one lock, whichever activity created
 * it. extractDebugInfo calls getAvailableMemory and getAvailableProcessesWithMemoryUsage and logs
 * their results.
 */
package com.nornetec.dmandroid.application.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.nornetec.booga.util.SystemInfoUtil;
import com.nornetec.sereia.model.Dimension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SystemUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    /**
     * Created lazily on the first setDisplayDimPrevention call, from that caller's PowerManager,
     * and kept for the life of the process.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Allows application to prevent device to go to power saving mode.
     */
    public static void setDisplayDimPrevention(Activity activity, boolean isOn) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Full Wake Lock");
        }
        // The held checks make repeated calls with the same flag harmless: turning it on twice
        // acquires once, and turning off a lock that is not held does nothing.
        if (isOn) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Returns screen orientation based on application resources
     */
    public static String getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than landscape, including undefined, is reported as portrait.
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
    }

    /**
     * @param context The context
     * @return ANDROID_ID of the device.
     */
    public static String getUniqueSystemId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Creates a unique xml result file name for each run. The filename format is:
     * 3dmandroid-getUniqueSystemId-DATE_FORMAT.xml
     *
     * @param context The context
     * @return result file name
     */
    public static String createResultFileName(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append("3dmandroid-");
        sb.append(getUniqueSystemId(context));
        Calendar cal = Calendar.getInstance();
        // The pattern has second resolution, so two calls within the same second on one device
        // produce the same name.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String dateStr = sdf.format(cal.getTime());
        sb.append("-" + dateStr);
        sb.append(".xml");
        return sb.toString();
    }

    public static long getAvailableMemory(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // Available memory in megabytes
        long availableMegs = memoryInfo.availMem / 1048576L;

        // Integer division by 1048576 truncates to whole megabytes, e.g. 1572864000 bytes gives
        // 1500.
        return availableMegs;
    }

    public static String getAvailableProcessesWithMemoryUsage(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // A TreeMap keeps the output sorted by process name; a later process with the same name
        // replaces the earlier entry.
        Map<String, String> memoryUsageByProcessName = new TreeMap<String, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{runningAppProcessInfo.pid});
            // The Debug.MemoryInfo totals are in kilobytes, and integer division by 1024 truncates
            // them to whole megabytes, e.g. 2047 kB gives 1.
            String memDebug = "private: " + String.valueOf(Math.round(memInfo[0].getTotalPrivateDirty() / 1024)) + ", pss:" + String.valueOf(Math.round(memInfo[0].getTotalPss() / 1024)) + ", shared:" + String.valueOf(Math.round(memInfo[0].getTotalSharedDirty() / 1024));
            memoryUsageByProcessName.put(runningAppProcessInfo.processName, memDebug);
        }
        StringBuilder processInfoBuilder = new StringBuilder();

        Iterator<String> itr = memoryUsageByProcessName.keySet().iterator();
        // Each entry is written as "name - [private: x, pss:y, shared:z], ". The result therefore
        // ends with a trailing comma and space, and it is empty when no processes are listed.
        while (itr.hasNext()) {
            String processName = itr.next();
            processInfoBuilder.append(processName + " - [");
            String mem = memoryUsageByProcessName.get(processName);
            processInfoBuilder.append(mem);
            processInfoBuilder.append("], ");
        }
        return processInfoBuilder.toString();
    }

    /**
     * Extracts debug information from activity.
     */
    public static Map<String, String> extractDebugInfo(Activity activity) {
        Map<String, String> debugParams = new HashMap<String, String>();
        // Unlike getScreenOrientation, this test checks for portrait, so any other value,
        // including undefined, is reported as landscape.
        debugParams.put("orientation", (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
        debugParams.put("cpucores", String.valueOf(SystemInfoUtil.getAvailableProcessors()));
        debugParams.put("availablememory", String.valueOf(SystemUtils.getAvailableMemory(activity)));
        debugParams.put("processes", String.valueOf(SystemUtils.getAvailableProcessesWithMemoryUsage(activity)));

        // Only three of the four entries are logged; orientation is returned but not logged.
        Log.d("systemutils", "cpucores: " + debugParams.get("cpucores"));
        Log.d("systemutils", "availablememory: " + debugParams.get("availablememory"));
        Log.d("systemutils", "processes: " + debugParams.get("processes"));

        return debugParams;
    }

    public static Dimension getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Width and height are read from the default display of the activity's window manager.
        return new Dimension(display.getWidth(), display.getHeight());
    }

}

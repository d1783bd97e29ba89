/*
 * Static helpers that read device state from Android system services, such as screen orientation,
 * keyguard, installed packages, battery, memory and running processes, and that hold a
 * process-wide wake lock and two Vulkan flags. Most take a Context or Activity only to reach a
 * system service, and they share no state apart from the static wake lock and the Vulkan fields.
 * extractDebugInfo combines several of the other helpers into one map of strings.
 */
package com.nornetec.booga.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.sereia.model.Dimension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SystemUtils
{
    private final static Logger logger = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * Created once on first use and shared by every later call, whichever activity makes it.
     */
    private static PowerManager.WakeLock wakeLock;

    private final static String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    /**
     * Call with true to keep the screen fully on and with false to let it dim. Repeated calls with
     * the same flag do nothing because isHeld is checked first.
     */
    public static void setDisplayDimPrevention(Activity activity, boolean flag)
    {
        if (wakeLock == null)
        {
            final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);  //NOSONAR
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Full Wake Lock"); //NOSONAR
        }

        if (flag)
        {
            if (!wakeLock.isHeld())
            {
                wakeLock.acquire();
            }
        }
        else if (wakeLock.isHeld())
        {
            wakeLock.release();
        }

    }

    public static String getScreenOrientation(Context ctx)
    {
        // Any orientation other than landscape, including undefined, is reported as "portrait".
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                "landscape" : "portrait";
    }

    public static String getUniqueSystemId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isKeyguardOn(Context ctx)
    {
        boolean locked = false;
        // getSystemService may return null on devices without this service, which is treated as
        // unlocked.
        KeyguardManager km =
                (KeyguardManager) ctx.getSystemService(Activity.KEYGUARD_SERVICE);
        // if null then not supported feature
        if (km != null && km.isKeyguardLocked())
        {
            locked = true;
        }

        return locked;
    }

    /**
     * The package name is passed in as uri; only NameNotFoundException means not installed, and
     * any other exception reaches the caller.
     */
    public static boolean appInstalled(Context ctx, String uri)
    {
        PackageManager pm = ctx.getPackageManager();
        boolean appInstalled;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Builds "3dmandroid-" plus the device id, a dash, the current local time in DATE_FORMAT and
     * ".xml".
     */
    public static String createResultFileName(Context ctx)
    {

        StringBuffer sb = new StringBuffer();
        // 3dmandroid-deviceid-date.xml
        sb.append("3dmandroid").append("-").append(getUniqueSystemId(ctx));

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String dateStr = sdf.format(cal.getTime());
        sb.append("-" + dateStr);
        sb.append(".xml");

        return sb.toString();
    }

    public static PowerSourceType getPowerSourceType(Context ctx)
    {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without subscribing to later ones.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 is used when the extra is absent and is passed to the mapping unchanged.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return PowerSourceType.fromAndroidPluggedId(plugged);
    }

    /**
     * Fills the power source and battery fields of si in place. Any exception is logged, not
     * thrown, and fields set before the failure keep their new values.
     */
    public static void updateSiFromBatteryChangedIntent(Context context, SystemInfo si)
    {
        try
        {
            Intent batteryIntent =
                    context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            PowerSourceType powerSourceType = PowerSourceType.fromAndroidPluggedId(plugged);
            si.getPowerSource().setType(powerSourceType);
            si.getPowerSource().setMaxDetectedType(powerSourceType);

            int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Stays -1 unless both level and scale are usable, for example raw level 45 with scale
            // 50 gives 90 percent.
            int level = -1;
            if (rawlevel >= 0 && scale > 0)
            {
                level = (int) ((rawlevel * 100.0) / scale);
            }
            si.getBattery().setLevel(level);
            // Android gives tenths of a degree.
            si.getBattery().setTemperature(batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
        }
        catch (Exception e)
        {
            logger.error("updateSiFromBatteryChangedIntent failed", e);
        }
    }

    public static long getAvailableMemory(Activity activity)
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Converts bytes to whole mebibytes, dropping any remainder, so 1,600,000,000 bytes
        // reports 1525.
        long availableMegs = mi.availMem / 1048576L;

        return availableMegs;
    }

    public static String getAvailableProcessesWithMemoryUsage(Activity activity)
    {

        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos =
                activityManager.getRunningAppProcesses();

        // A TreeMap sorts the output by process name; if two processes share a name, the later
        // one's entry replaces the earlier.
        Map<String, String> pidMap = new TreeMap<String, String>();

        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos)
        {
            Debug.MemoryInfo[] memoryInfoArray =
                    activityManager.getProcessMemoryInfo(new int[]{runningAppProcessInfo.pid});

            // The totals come in kilobytes, so dividing by 1024 gives whole megabytes, truncated.
            String memoryStr = "private: " + String.valueOf(memoryInfoArray[0].getTotalPrivateDirty() / 1024) +
                    ", pss:" + String.valueOf(memoryInfoArray[0].getTotalPss() / 1024) +
                    ", shared:" + String.valueOf(memoryInfoArray[0].getTotalSharedDirty() / 1024);

            pidMap.put(runningAppProcessInfo.processName, memoryStr);
        }

        // Produces "name - [private: X, pss:Y, shared:Z], " for each process, so the result ends
        // with a trailing comma and space, or is empty when no processes are listed.
        StringBuilder sb = new StringBuilder();
        for (String key : pidMap.keySet())
        {
            sb.append(key + " - [");
            sb.append(pidMap.get(key));
            sb.append("], ");

        }
        return sb.toString();
    }

    /**
     * Collects orientation, core count, available memory and the per-process memory summary as
     * strings under fixed keys.
     */
    public static Map<String, String> extractDebugInfo(Activity activity)
    {
        Map<String, String> debugParams = new HashMap<>();  //NOSONAR

        // The reverse of getScreenOrientation: here anything that is not portrait, including
        // undefined, is reported as "landscape".
        String orientation = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ?
                "portrait" : "landscape";
        debugParams.put("orientation", orientation);

        int cores = SystemInfoUtil.getAvailableProcessors();
        debugParams.put("cpucores", String.valueOf(cores));

        long memory = getAvailableMemory(activity);
        debugParams.put("availablememory", String.valueOf(memory));

        String processes = getAvailableProcessesWithMemoryUsage(activity);

        debugParams.put("processes", String.valueOf(processes));

        logger.debug("cpucores: " + debugParams.get("cpucores"));
        logger.debug("availablememory: " + debugParams.get("availablememory"));

        return debugParams;
    }

    public static Dimension getDisplaySize(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  //NOSONAR
        Display display = wm.getDefaultDisplay(); //NOSONAR
        // Width and height are taken from the default display in its current rotation, so they
        // swap when the device turns.
        return new Dimension(display.getWidth(), display.getHeight());
    }

    /**
     * Plain static state shared across the process: checked starts false and compatible starts
     * true until a caller sets them.
     */
    private static boolean sVulkanCompatibleChecked = false;

    private static boolean sVulkanCompatible = true;

    public static boolean isVulkanCompatibleChecked()
    {
        return sVulkanCompatibleChecked;
    }

    public static void setVulkanCompatibleChecked(boolean vulkanCompatibleChecked)
    {
        SystemUtils.sVulkanCompatibleChecked = vulkanCompatibleChecked;
    }

    public static void setVulkanCompatible(boolean vulkanCompatible)
    {
        SystemUtils.sVulkanCompatible = vulkanCompatible;
    }

    public static boolean isVulkanCompatible()
    {
        return sVulkanCompatible;
    }
}

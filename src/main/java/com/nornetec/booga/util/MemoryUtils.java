/*
 * Reports device memory and storage figures. Free RAM comes from ActivityManager, total RAM is
 * parsed from /proc/meminfo, and the data partition size is measured with StatFs and cached in a
 * static field. sufficientTotalMemory checks that cached partition size, not the meminfo total,
 * against a 1 GiB threshold.
 */
package com.nornetec.booga.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUtils {

    private static final String TAG = "MemoryUtils";

    /**
     * 1 GiB, or 1073741824 bytes; sufficientTotalMemory passes only when the data partition is at
     * least this large.
     */
    private static final long REQUIRED_MEMORY_AMOUNT = 1024L * 1024L * 1024L;

    /**
     * The trailing long literal makes the last multiplication long arithmetic, giving 10737418240
     * bytes without int overflow.
     */
    private static final long SAFE_MEMORY_AMOUNT = 10 * 1024 * 1024 * 1024L; //if unable to read, return large number

    /**
     * Zero means not measured yet; the first getTotalInternalMemoryBytes call fills it and later
     * calls reuse it.
     */
    private static long totalMemoryBytes = 0;

    public static long getFreeMemoryBytes(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        return mi.availMem;
    }

    /**
     * @return true if ok
     */
    public static boolean sufficientTotalMemory() {
        long totalMem = getTotalInternalMemoryBytes();
        Log.d(TAG, "total memory bytes:" + totalMem + ", required: " + REQUIRED_MEMORY_AMOUNT);
        return totalMem >= REQUIRED_MEMORY_AMOUNT;
    }

    public static long getTotalMemoryBytes() {
        RandomAccessFile reader = null;
        try {
            // Only the first line is read, expected to look like "MemTotal:  2048000 kB", which
            // yields 2048000 × 1024 = 2097152000 bytes. A null line makes the matcher throw, and
            // the catch falls through to the fallback value.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String firstLine = reader.readLine();

            reader.close();
            // Get the Number value from the string
            Pattern p = Pattern.compile("\\s*MemTotal\\:\\s*(\\d+)\\s*kB");
            Log.d(TAG, "meminfo:" + firstLine);
            Matcher m = p.matcher(firstLine);
            if (m.matches()) {
                String kbStr = m.group(1);
                return Long.parseLong(kbStr) * 1024L;
            } else {
                return SAFE_MEMORY_AMOUNT;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return SAFE_MEMORY_AMOUNT;
    }

    public static long getTotalInternalMemoryBytes() {

        if (totalMemoryBytes == 0) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();

            // Block count times block size, e.g. 1000000 blocks × 4096 bytes = 4096000000 bytes.
            totalMemoryBytes = totalBlocks * blockSize;
        }

        return totalMemoryBytes;
    }

}

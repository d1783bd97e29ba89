/*
 * Test double of the activity manager whose getProcessMemoryInfo answers every pid asked for with
 * one fixed MemoryInfo given at construction.
 */
package android.app;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * The system's activity manager as a device has it: it answers the memory figures of each process asked for, where
 * the host's system service answers none (its service proxy returns null, and no shadow setter fills it). In this
 * package because the manager's constructor is package-private.
 */
public class ProcessMemoryActivityManager extends ActivityManager {

    private final Debug.MemoryInfo figures;

    public ProcessMemoryActivityManager(Context context, Debug.MemoryInfo figures) {
        // The parent constructor needs a handler; the main looper's is used.
        super(context, new Handler(Looper.getMainLooper()));
        this.figures = figures;
    }

    @Override
    public Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // One slot per pid, so an empty pid array gives an empty array.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        // Every slot is the same object, so a change made through one entry shows in all.
        java.util.Arrays.fill(infos, figures);
        return infos;
    }
}

/*
 * Builds each SystemInfo from scratch: a single CpuData holding the model, every core's current
 * frequency and a load, then the battery and power source from the battery broadcast. The load is
 * the difference between two /proc/stat readings. resume takes the baseline, each refresh measures
 * against it and moves it on, and pause drops it. refresh, resume and pause share the instance
 * lock over that baseline, while getSystemInfo only reads the volatile snapshot.
 */
package com.nornetec.booga.services.impl;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.booga.services.SystemInfoService;
import com.nornetec.booga.util.SystemInfoUtil;
import com.nornetec.booga.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the processor from /proc and /sys, and the battery and power source from the last battery
 * broadcast. A value that cannot be read is left unknown and logged.
 */
public class SystemInfoServiceImpl implements SystemInfoService {

    private static final Logger logger = LoggerFactory.getLogger(SystemInfoServiceImpl.class);

    private static final File CPU_INFO = new File("/proc/cpuinfo");
    private static final File CPU_STAT = new File("/proc/stat");
    private static final String CORE_FREQUENCY_KHZ = "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq";

    private final Context context;
    private volatile SystemInfo systemInfo;
    /**
     * Busy and total time of the processor at the last reading, null while paused.
     */
    private long[] lastCpuTimes;

    public SystemInfoServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * The latest snapshot; the first call takes one.
     */
    public SystemInfo getSystemInfo() {
        return systemInfo != null ? systemInfo : refresh();
    }

    @Override
    public synchronized SystemInfo refresh() {
        SystemInfo si = new SystemInfo();
        si.getCpus().add(new CpuData(readCpuModel(), readCoreFrequenciesHz(), readLoad()));
        SystemUtils.updateSiFromBatteryChangedIntent(context, si);
        systemInfo = si;
        return si;
    }

    @Override
    public synchronized void resume() {
        lastCpuTimes = readCpuTimes();
    }

    @Override
    public synchronized void pause() {
        lastCpuTimes = null;
    }

    /**
     * The "Hardware" line of /proc/cpuinfo as ARM devices have it, else the first "model name".
     */
    private static String readCpuModel() {
        String model = null;
        for (String line : readLines(CPU_INFO)) {
            // Splits at the first colon only, so a value containing colons stays whole; a line
            // without a colon gives one part and is passed over.
            List<String> keyValue = Splitter.on(':').trimResults().limit(2).splitToList(line);
            if (keyValue.size() == 2 && keyValue.get(0).equals("Hardware")) {
                return keyValue.get(1);
            }
            if (keyValue.size() == 2 && keyValue.get(0).equals("model name") && model == null) {
                model = keyValue.get(1);
            }
        }
        return model;
    }

    /**
     * 0 for a core whose frequency cannot be read, e.g. one that is switched off.
     */
    private static int[] readCoreFrequenciesHz() {
        int[] frequencies = new int[SystemInfoUtil.getAvailableProcessors()];
        for (int core = 0; core < frequencies.length; core++) {
            List<String> lines = readLines(new File(String.format(CORE_FREQUENCY_KHZ, core)));
            if (!lines.isEmpty()) {
                // The file holds kHz, so 1804800 becomes 1804800000 Hz, which still fits an int.
                frequencies[core] = Integer.parseInt(lines.get(0).trim()) * 1000;
            }
        }
        return frequencies;
    }

    /**
     * The busy share of the time since the last reading; 0 while paused or unreadable.
     */
    private double readLoad() {
        long[] times = readCpuTimes();
        double load = 0;
        if (lastCpuTimes != null) {
            if (times != null && times[1] > lastCpuTimes[1]) {
                // Example: busy going from 300 to 450 and total from 1000 to 1600 since the last
                // reading give 100 * 150 / 600 = 25; an unchanged total keeps 0 rather than
                // dividing by zero.
                load = 100.0 * (times[0] - lastCpuTimes[0]) / (times[1] - lastCpuTimes[1]);
            }
            // A failed reading becomes the baseline too, so lastCpuTimes turns null and the load
            // reads 0 until the next resume.
            lastCpuTimes = times;
        }
        return load;
    }

    /**
     * Busy and total time from the "cpu" line of /proc/stat (user nice system idle iowait irq
     * softirq steal); idle and iowait are not busy. Null if it cannot be read.
     */
    private static long[] readCpuTimes() {
        List<String> lines = readLines(CPU_STAT);
        if (lines.isEmpty() || !lines.get(0).startsWith("cpu ")) {
            return null;
        }
        List<String> fields = Splitter.on(' ').omitEmptyStrings().splitToList(lines.get(0));
        long total = 0;
        // Sums at most the eight fields after the "cpu" label; any further fields on the line are
        // left out.
        for (int i = 1; i <= 8 && i < fields.size(); i++) {
            total += Long.parseLong(fields.get(i));
        }
        // Fields 4 and 5 are idle and iowait: "cpu 100 0 50 800 50 0 0 0" gives a total of 1000
        // and busy time of 150.
        long idle = Long.parseLong(fields.get(4)) + Long.parseLong(fields.get(5));
        return new long[]{total - idle, total};
    }

    private static List<String> readLines(File file) {
        try {
            return Files.asCharSource(file, Charsets.UTF_8).readLines();
        } catch (IOException e) {
            logger.debug("cannot read {}", file, e);
            // An unreadable file reads as empty, which the callers turn into a null model, a 0
            // frequency or null times.
            return ImmutableList.of();
        }
    }
}

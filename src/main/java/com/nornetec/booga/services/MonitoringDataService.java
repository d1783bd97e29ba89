/*
 * Gathers samples into one MonitoringData, each a time in epoch seconds with values keyed by
 * series. The samples come from workload events, from series a workload measured (with their times
 * moved onto this service's clock), and from system info snapshots split into battery, load and
 * frequency series. Every added sample counts towards dataBuffer, and reaching it flushes. The
 * latest system info and the power source history are static and guarded by the class lock, apart
 * from each instance's own lock.
 */
package com.nornetec.booga.services;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the monitoring data of one service's lifetime and writes it as CSV to its file: the
 * battery level and temperature, each processor's load and each core's frequency (kHz) of each
 * system info, events, and series a workload measured. System info arrives on the polling thread,
 * so the methods are synchronized.
 */
public class MonitoringDataService implements IWorkloadEventService {

  private static final Logger log = LoggerFactory.getLogger(MonitoringDataService.class);
  private static final SeriesKey BATTERY_KEY = new SeriesKey(VariableType.BATTERY_LEVEL, "battery");
  private static final SeriesKey TEMPERATURE_KEY = new SeriesKey(VariableType.BATTERY_TEMPERATURE, "battery");

  private final Context context;
  private final File csvFile;
  private final MonitoringData data = new MonitoringData();
  /**
   * With the default 1, every sample is flushed at once; 0 or less does the same, since the count
   * is at least 1 when compared.
   */
  private int dataBuffer = 1;
  private int unflushedSamples = 0;
  /**
   * What the file holds: rows are only ever added, so a flush appends the new ones unless a new
   * series changed the columns (or the last flush failed), when the file is written again.
   */
  private int flushedSamples = 0;
  /**
   * -1 means no flush has succeeded, a count no series map can have, so the first flush always
   * writes the whole file.
   */
  private int flushedSeriesCount = -1;
  private final double startTime = now();
  private double sampleTimeBase = startTime;
  private File tempCsvFile;
  /**
   * The device's latest system info and the plugged power source seen since the last reset are
   * the process's, whichever service received them.
   */
  private static SystemInfo latestSystemInfo;
  private static PowerSourceType maxDetectedPowerSourceType = PowerSourceType.UNKNOWN;

  public MonitoringDataService(Context context, File csvFile) {
    this.context = context;
    this.csvFile = csvFile;
  }

  private static double now() {
    return System.currentTimeMillis() / 1000d;
  }

  @Override
  public synchronized void configureDataBuffer(int samples) {
    dataBuffer = samples;
  }

  @Override
  public synchronized void fixSampleTime(String name, double seconds) {
    // Example: a service created at 1000.0 s and fixed at 2.5 s gets a base of 1002.5, so a later
    // series time "0.5" is stored at 1003.0.
    sampleTimeBase = startTime + seconds;
  }

  /**
   * Times that are not numbers are left out with their values.
   */
  @Override
  public synchronized void addSeries(SeriesKey key, List<String> times, List<String> values) {
    // Pairs times and values by index up to the shorter list; each pair becomes its own sample and
    // counts towards the flush buffer.
    for (int i = 0; i < times.size() && i < values.size(); i++) {
      try {
        addSample(sampleTimeBase + Double.parseDouble(times.get(i)), ImmutableMap.of(key, values.get(i)));
      } catch (NumberFormatException e) {
        log.warn("leaving out sample at time {} of {}", times.get(i), key);
      }
    }
  }

  @Override
  public synchronized void receiveWorkloadEvent(String eventString) {
    log.debug("event {}", eventString);
    addSample(now(), ImmutableMap.<SeriesKey, String>of(EventSeriesKey.INSTANCE, eventString));
  }

  @Override
  public void recordEvent(Event event) {
    receiveWorkloadEvent(event.toString());
  }

  /**
   * A plugged power source, once seen, stays the maximum detected one until reset.
   */
  @Override
  public synchronized void receiveSystemInfoEvent(String json) {
    SystemInfo info = JsonUtil.deserialize(json, SystemInfo.class);
    // The static state needs the class lock because every instance shares it; this is the only
    // place that lock nests inside the instance lock, and always instance first.
    synchronized (MonitoringDataService.class) {
      // Until a plugged type is stored, each snapshot's own type replaces the stored one, whether
      // unplugged or unknown.
      if (!maxDetectedPowerSourceType.isPlugged()) {
        maxDetectedPowerSourceType = info.getPowerSource().getType();
      }
      info.getPowerSource().setMaxDetectedType(maxDetectedPowerSourceType);
      latestSystemInfo = info;
    }

    Map<SeriesKey, String> values = new LinkedHashMap<>();
    // A negative level leaves both battery series, temperature included, out of this sample.
    if (info.getBattery().getLevel() >= 0) {
      values.put(BATTERY_KEY, String.valueOf(info.getBattery().getLevel()));
      values.put(TEMPERATURE_KEY, String.valueOf(info.getBattery().getTemperature()));
    }
    // Core numbers run on across processors: with two processors of four cores each, the second
    // one's cores become core4 to core7.
    int core = 0;
    for (int i = 0; i < info.getCpus().size(); i++) {
      values.put(new SeriesKey(VariableType.CPU_LOAD, "cpu" + i), String.valueOf(info.getCpus().get(i).getLoad()));
    }
    for (CpuData cpu : info.getCpus()) {
      for (int hz : cpu.getCoreFrequenciesHz()) {
        // Integer division turns Hz into kHz, e.g. 1800000 Hz becomes 1800.
        values.put(new SeriesKey(VariableType.CPU_FREQUENCY, "core" + core++), String.valueOf(hz / 1000));
      }
    }
    addSample(now(), values);
  }

  private void addSample(double time, Map<SeriesKey, String> values) {
    data.addSample(time, values);
    if (++unflushedSamples >= dataBuffer) {
      flushMonitoringData();
    }
  }

  @Override
  public synchronized void flushMonitoringData() {
    try {
      CsvWriter writer = new CsvWriter(csvFile);
      // Example: after a flush of 10 samples over 5 series, 3 more samples on the same 5 series
      // are appended from sample 10 on; had one of them brought a sixth series, all 13 would be
      // written again.
      if (data.getSeriesMap().size() == flushedSeriesCount) {
        writer.append(data, flushedSamples);
      } else {
        writer.write(data);
      }
      flushedSamples = data.getSampleCount();
      flushedSeriesCount = data.getSeriesMap().size();
      unflushedSamples = 0;
    } catch (IOException e) {
      // unflushedSamples is not reset, so after a failed buffer-triggered flush every following
      // sample tries to flush again until one succeeds.
      flushedSeriesCount = -1;
      log.error("writing monitoring data to {}", csvFile, e);
    }
  }

  @Override
  public synchronized File getMonitoringDataTempCsvFile() {
    if (tempCsvFile == null) {
      try {
        // The name gets a generated part between the prefix and the suffix; the service never
        // deletes the file.
        tempCsvFile = File.createTempFile("Monitoring", ".csv", context.getCacheDir());
      } catch (IOException e) {
        throw new RuntimeException("creating a monitoring data file in " + context.getCacheDir(), e);
      }
    }
    return tempCsvFile;
  }

  /**
   * Null until the process has received system info.
   */
  @Override
  public SystemInfo getLatestSystemInfo() {
    synchronized (MonitoringDataService.class) {
      return latestSystemInfo;
    }
  }

  @Override
  public void resetMaxDetectedPowerSourceType() {
    synchronized (MonitoringDataService.class) {
      // Restarting from the latest snapshot's type keeps a device that is still plugged in
      // recorded as plugged; with no snapshot yet, it starts from UNKNOWN.
      maxDetectedPowerSourceType = latestSystemInfo == null ? PowerSourceType.UNKNOWN
          : latestSystemInfo.getPowerSource().getType();
    }
  }

  /**
   * Plugged power sources count from the start of the benchmark on.
   */
  @Override
  public void onStartBenchmark() {
    resetMaxDetectedPowerSourceType();
  }
}

/*
 * Declares the channel a benchmark run reports monitoring through. Workloads push events and the
 * series they measured, and a poller pushes system info as JSON. Everything is buffered until a
 * flush, or until the configured number of samples is reached. fixSampleTime must come before the
 * addSeries calls it should shift, and onStartBenchmark restarts the power source history before
 * the first workload.
 */
package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.SeriesKey;

import java.io.File;
import java.util.List;

/**
 * Collects a run's monitoring data (system info, benchmark events, series a workload measured)
 * into a CSV file, and keeps the latest system info.
 */
public interface IWorkloadEventService {

  /**
   * The data is written to the file after every this many samples.
   */
  void configureDataBuffer(int samples);

  /**
   * The time, in seconds from the start of the monitoring (the service's creation), that the times
   * given to addSeries count from; until it is fixed, they count from that start.
   */
  void fixSampleTime(String name, double seconds);

  /**
   * Adds a series measured elsewhere: its sample times in seconds from the fixed sample time, and
   * its values.
   */
  void addSeries(SeriesKey key, List<String> times, List<String> values);

  /**
   * Records an event given in its text form (Event.toString()) now.
   */
  void receiveWorkloadEvent(String eventString);

  /**
   * Takes the Event object itself rather than its text form.
   */
  void recordEvent(Event event);

  /**
   * Takes a system info snapshot as JSON.
   */
  void receiveSystemInfoEvent(String json);

  /**
   * Writes what is buffered to the file.
   */
  void flushMonitoringData();

  /**
   * A file, outside the monitoring folder, for the run's merged monitoring data.
   */
  File getMonitoringDataTempCsvFile();

  /**
   * Null until the first system info arrives.
   */
  SystemInfo getLatestSystemInfo();

  /**
   * Forgets the plugged power sources seen so far.
   */
  void resetMaxDetectedPowerSourceType();

  /**
   * Called as the first workload is about to start.
   */
  void onStartBenchmark();
}

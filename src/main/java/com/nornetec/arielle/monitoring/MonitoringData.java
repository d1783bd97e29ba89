/*
 * Stores samples column by column: one list of times and, per key, a Series whose list holds one
 * entry per time. addSample keeps every series exactly as long as times, which index-based reads
 * through getTime and Series.getValue rely on. The returned map is the live one, so entries added
 * through it bypass that bookkeeping.
 */
package com.nornetec.arielle.monitoring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitoring data as a table: one row (sample) per time, one column (series) per key. A sample
 * holds values of only some series; the others are null there.
 */
public final class MonitoringData {

  private final List<Double> times = new ArrayList<>();
  private final Map<SeriesKey, Series> seriesMap = new LinkedHashMap<>();

  /**
   * The series by key, in the order they first got a value.
   */
  public Map<SeriesKey, Series> getSeriesMap() {
    return seriesMap;
  }

  public int getSampleCount() {
    return times.size();
  }

  /**
   * The time of the sample in seconds since 1970.
   */
  public double getTime(int index) {
    return times.get(index);
  }

  /**
   * Adds a sample at the end; a key not seen before starts a series with nulls before it.
   */
  public void addSample(double time, Map<SeriesKey, String> values) {
    // New keys are padded first with one null per earlier sample, so after the append loop below
    // each series again matches times in length.
    for (SeriesKey key : values.keySet()) {
      if (!seriesMap.containsKey(key)) {
        Series series = new Series();
        for (int i = 0; i < times.size(); i++) {
          series.samples.add(null);
        }
        seriesMap.put(key, series);
      }
    }
    times.add(time);
    // Every known series gets an entry, null when this sample lacks its key. A key first seen at
    // the third sample thus holds null, null, value.
    for (Map.Entry<SeriesKey, Series> entry : seriesMap.entrySet()) {
      entry.getValue().samples.add(values.get(entry.getKey()));
    }
  }
}

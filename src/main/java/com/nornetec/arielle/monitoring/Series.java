/*
 * The samples list is public and appended directly by MonitoringData.addSample, which keeps it as
 * long as the times list.
 */
package com.nornetec.arielle.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one series, one per sample of its monitoring data; null where the series has no
 * value at that sample.
 */
public final class Series {

  public final List<String> samples = new ArrayList<>();

  /**
   * Null if the series has no value at the sample.
   */
  public String getValue(int index) {
    return samples.get(index);
  }
}

/*
 * An immutable pair of a sampling kind and an interval in milliseconds; GpuSeriesKey stores one,
 * though it takes no part in key equality.
 */
package com.nornetec.arielle.monitoring;

/**
 * How a series was sampled, e.g. at an interval of 1000 ms.
 */
public final class SamplingInfo {

  private final SamplingInfoTypeEnum type;
  private final int intervalMs;

  public SamplingInfo(SamplingInfoTypeEnum type, int intervalMs) {
    this.type = type;
    this.intervalMs = intervalMs;
  }

  public SamplingInfoTypeEnum getType() {
    return type;
  }

  public int getIntervalMs() {
    return intervalMs;
  }
}

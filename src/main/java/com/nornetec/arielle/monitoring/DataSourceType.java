/*
 * A single constant, stored on each GpuSeriesKey but left out of key equality.
 */
package com.nornetec.arielle.monitoring;

/**
 * Who measured a series.
 */
public enum DataSourceType {
  BENCHMARK
}

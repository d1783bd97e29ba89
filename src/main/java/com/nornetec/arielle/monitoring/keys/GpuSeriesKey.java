/*
 * Adds a sampling description and a data source to a key, without taking part in equals or
 * hashCode, which stay those of SeriesKey.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A series measured on the graphics side, e.g. the frame rate.
 */
public class GpuSeriesKey extends SeriesKey {

  /**
   * Two keys differing only in these fields are equal, so putting the second into a map keeps the
   * first key object and its sampling info and data source.
   */
  private final SamplingInfo samplingInfo;
  private final DataSourceType dataSourceType;

  public GpuSeriesKey(SamplingInfo samplingInfo, DataSourceType dataSourceType, VariableType variableType, String name) {
    super(variableType, name);
    this.samplingInfo = samplingInfo;
    this.dataSourceType = dataSourceType;
  }

  public SamplingInfo getSamplingInfo() {
    return samplingInfo;
  }

  public DataSourceType getDataSourceType() {
    return dataSourceType;
  }
}

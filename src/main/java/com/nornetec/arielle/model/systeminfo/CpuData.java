/*
 * Immutable per-processor reading, built from JSON through the annotated constructor and written
 * back through its getters. The frequency array is copied in and out, so no caller shares it.
 */
package com.nornetec.arielle.model.systeminfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One processor: its model name (null if unknown), the current frequency of each core and its
 * load in percent.
 */
public final class CpuData {

  private final String model;
  private final int[] coreFrequenciesHz;
  private final double load;

  @JsonCreator
  public CpuData(@JsonProperty("model") String model, @JsonProperty("coreFrequenciesHz") int[] coreFrequenciesHz,
                 @JsonProperty("load") double load) {
    this.model = model;
    // A null or missing array makes clone throw NullPointerException.
    this.coreFrequenciesHz = coreFrequenciesHz.clone();
    this.load = load;
  }

  public String getModel() {
    return model;
  }

  public int[] getCoreFrequenciesHz() {
    return coreFrequenciesHz.clone();
  }

  /**
   * The share of time busy since the previous reading, 0 to 100.
   */
  public double getLoad() {
    return load;
  }

  /**
   * The mean core frequency in MHz, 0 without cores.
   */
  @JsonIgnore
  public int getAvgOfCoreFrequenciesMhz() {
    long sum = 0;
    for (int frequency : coreFrequenciesHz) {
      sum += frequency;
    }
    // The sum is a long so that several frequencies near the int maximum don't overflow, and
    // integer division truncates. For example, 1,900,000,000 and 1,500,000,100 Hz average
    // 1,700,000,050 and give 1700.
    return coreFrequenciesHz.length == 0 ? 0 : (int) (sum / coreFrequenciesHz.length / 1000000);
  }
}

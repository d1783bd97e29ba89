/*
 * Immutable value with a free-form name and unit, which Workload.findCustomResults turns into a
 * Score.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.WorkloadResultItem;

/**
 * A workload value outside the test database, named and with a unit of its own.
 */
public final class CustomWorkloadResultItem implements WorkloadResultItem {

  private final String name;
  private final String unit;
  private final double value;

  public CustomWorkloadResultItem(String name, String unit, double value) {
    this.name = name;
    this.unit = unit;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getUnit() {
    return unit;
  }

  @Override
  public double getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Value and unit are joined with no space: name "fps test", value 59.9 and unit "fps" print
    // "fps test=59.9fps", and a null unit prints "null".
    return name + "=" + value + unit;
  }
}

/*
 * A value key for series maps, compared on variable type and name only.
 */
package com.nornetec.arielle.monitoring;

import com.google.common.base.Objects;

/**
 * Names a series of monitoring data: what it measures and its name. Keys are equal when both are,
 * whatever their class, so a key read back from a CSV file finds the series stored under a
 * subclass key.
 */
public class SeriesKey {

  private final VariableType variableType;
  private final String name;

  public SeriesKey(VariableType variableType, String name) {
    this.variableType = variableType;
    this.name = name;
  }

  public VariableType getVariableType() {
    return variableType;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Uses instanceof rather than getClass so subclass keys equal plain ones; subclass fields are
    // ignored, and a null argument returns false.
    if (!(o instanceof SeriesKey)) {
      return false;
    }
    SeriesKey that = (SeriesKey) o;
    return variableType == that.variableType && Objects.equal(name, that.name);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the two fields equals compares, so equal keys of different classes find the
    // same map entry.
    return Objects.hashCode(variableType, name);
  }

  /**
   * The column name in CSV files, name:VARIABLE_TYPE.
   */
  @Override
  public String toString() {
    return name + ":" + variableType;
  }
}

/*
 * Immutable triple of name, value and unit with value-based equality, so scores can be compared or
 * placed in sets.
 */
package com.nornetec.arielle.model.scores;

import com.google.common.base.Objects;

/**
 * A named result value with its unit, e.g. "Graphics test 1", 59.9, "fps".
 */
public final class Score {

  private final String name;
  private final double value;
  private final String unit;

  public Score(String name, double value, String unit) {
    this.name = name;
    this.value = value;
    this.unit = unit;
  }

  public String getName() {
    return name;
  }

  public double getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Score)) {
      return false;
    }
    Score that = (Score) o;
    // Double.compare rather than == makes NaN equal to NaN and keeps 0.0 apart from -0.0, matching
    // how the boxed value hashes in hashCode.
    return Objects.equal(name, that.name) && Double.compare(value, that.value) == 0 && Objects.equal(unit, that.unit);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value, unit);
  }

  @Override
  public String toString() {
    return name + "=" + value + unit;
  }
}

/*
 * Immutable pairing of a ResultType with a double; CustomWorkloadResultItem carries its own name
 * and unit instead.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.ResultType;

/**
 * A workload value of a result type the test database knows.
 */
public final class TypedWorkloadResultItem implements WorkloadResultItem {

  private final ResultType resultType;
  private final double value;

  public TypedWorkloadResultItem(ResultType resultType, double value) {
    this.resultType = resultType;
    this.value = value;
  }

  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public double getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Prints the result type's toString, then "=" and the value.
    return resultType + "=" + value;
  }
}

/*
 * Immutable integer score tied to a result type and a pass; BenchmarkRunState groups these by pass
 * index to build its score maps.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

/**
 * A score computed for a run. Pass index -1 is the whole run, 0 and up a single pass.
 */
public final class BenchmarkResult {

  private final int passIndex;
  private final ResultType resultType;
  private final int value;

  public BenchmarkResult(int passIndex, ResultType resultType, int value) {
    this.passIndex = passIndex;
    this.resultType = resultType;
    this.value = value;
  }

  public int getPassIndex() {
    return passIndex;
  }

  public ResultType getResultType() {
    return resultType;
  }

  public int getIntValue() {
    return value;
  }

  @Override
  public String toString() {
    // For example, a result type printing as X, pass 2 and value 950 give "X[2]=950".
    return resultType + "[" + passIndex + "]=" + value;
  }
}

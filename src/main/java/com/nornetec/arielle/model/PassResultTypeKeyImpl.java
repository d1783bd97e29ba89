/*
 * Immutable key that pairs a pass index with a result type. It can be used in hash maps and sets
 * because equals and hashCode cover exactly these two fields, and toString joins them with a
 * colon.
 */
package com.nornetec.arielle.model;

import com.google.common.base.Objects;
import com.nornetec.arielle.model.types.ResultType;

/**
 * A pass and a result type; written as "pass:JAVA_CONSTANT_NAME", e.g. "-1:ICE_STORM_SCORE_PERFORMANCE".
 */
public final class PassResultTypeKeyImpl implements PassResultTypeKey {

  private final int passIndex;
  private final ResultType resultType;

  public PassResultTypeKeyImpl(int passIndex, ResultType resultType) {
    this.passIndex = passIndex;
    this.resultType = resultType;
  }

  @Override
  public int getPassIndex() {
    return passIndex;
  }

  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PassResultTypeKeyImpl)) {
      return false;
    }
    PassResultTypeKeyImpl that = (PassResultTypeKeyImpl) o;
    // Result types are compared by identity, so two keys match only when they hold the same
    // ResultType instance, not just an equal one.
    return passIndex == that.passIndex && resultType == that.resultType;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(passIndex, resultType);
  }

  @Override
  public String toString() {
    return passIndex + ":" + resultType;
  }
}

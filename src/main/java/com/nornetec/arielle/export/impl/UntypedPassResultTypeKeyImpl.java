/*
 * Keys a custom result by its pass and its name for results that have no result type. equals and
 * hashCode both use these two fields, so instances can serve as map keys, as PassResultTypeKey
 * requires.
 */
package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.model.PassResultTypeKey;
import com.google.common.base.Objects;

/**
 * A pass and the name of a custom result, which has no result type; written as "pass:name", e.g.
 * "0:start_time".
 */
public final class UntypedPassResultTypeKeyImpl implements PassResultTypeKey {

  private final int passIndex;
  private final String name;

  public UntypedPassResultTypeKeyImpl(int passIndex, String name) {
    this.passIndex = passIndex;
    this.name = name;
  }

  @Override
  public int getPassIndex() {
    return passIndex;
  }

  @Override
  public boolean equals(Object o) {
    // Only another instance of this class can be equal, so this key never matches a key of another
    // class with the same pass.
    if (!(o instanceof UntypedPassResultTypeKeyImpl)) {
      return false;
    }
    UntypedPassResultTypeKeyImpl that = (UntypedPassResultTypeKeyImpl) o;
    return passIndex == that.passIndex && Objects.equal(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(passIndex, name);
  }

  @Override
  public String toString() {
    return passIndex + ":" + name;
  }
}

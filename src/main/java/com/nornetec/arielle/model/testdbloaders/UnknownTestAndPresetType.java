/*
 * Re-exports TestAndPresetType.UNKNOWN, the test that TestDb's find lookups return when nothing
 * matches.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * The test that stands for one no loaded test database knows.
 */
public final class UnknownTestAndPresetType {

  private UnknownTestAndPresetType() {
  }

  public static final TestAndPresetType UNKNOWN = TestAndPresetType.UNKNOWN;
}

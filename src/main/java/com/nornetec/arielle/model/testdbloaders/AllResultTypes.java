/*
 * Publishes result types as constants, looked up by Java constant name once the static block has
 * loaded their families.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;

/**
 * Result types as constants. Loading this class loads their families into the test database.
 */
public final class AllResultTypes {

  static {
    // Static initialization runs in textual order, so this block must stay above the constants. If
    // it moved below them, each lookup would throw and class initialization would fail with
    // ExceptionInInitializerError. A family that AllTestAndPresetTypes has already loaded is
    // skipped by TestDb.load.
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
  }

  private AllResultTypes() {
  }

  public static final ResultType ICE_STORM_BATTERY_CHARGE_AT_BEGIN = TestDb.getResultTypeByJavaConstantName("ICE_STORM_BATTERY_CHARGE_AT_BEGIN");
  public static final ResultType ICE_STORM_BATTERY_CHARGE_AT_END = TestDb.getResultTypeByJavaConstantName("ICE_STORM_BATTERY_CHARGE_AT_END");
  public static final ResultType PCMA_BATTERY_CHARGE_AT_BEGIN = TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_BEGIN");
  public static final ResultType PCMA_BATTERY_CHARGE_AT_END = TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_END");
}

/*
 * Static lookup of a test from a workload set's family and preset, through the test database.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;

/**
 * The test a workload set belongs to.
 */
public final class WorkloadSetToTestMapping {

  private WorkloadSetToTestMapping() {
  }

  /**
   * The loaded test of the set's family and preset, or TestAndPresetType.UNKNOWN.
   */
  public static TestAndPresetType findTestAndPresetType(WorkloadSetType workloadSetType) {
    // Answers only from the families TestDb has loaded, so it must run after TestDb.load.
    return TestDb.findTest(workloadSetType.getBenchmarkTestFamily(), workloadSetType.getPreset());
  }
}

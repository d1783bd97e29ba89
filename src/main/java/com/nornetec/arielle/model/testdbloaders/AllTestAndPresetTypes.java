/*
 * Publishes tests as constants, each resolved by family and preset after the static block has
 * loaded their families.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * Tests as constants. Loading this class loads their families into the test database.
 */
public final class AllTestAndPresetTypes {

  static {
    // This block must come before the constants, because static initialization runs top to bottom.
    // A missing family makes getTest throw, and then the class fails to initialize.
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
  }

  private AllTestAndPresetTypes() {
  }

  public static final TestAndPresetType ICE_STORM_PERFORMANCE = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);
  public static final TestAndPresetType ICE_STORM_EXTREME = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
  public static final TestAndPresetType ICE_STORM_UNLIMITED = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.UNLIMITED);
  public static final TestAndPresetType ICE_STORM_CUSTOM = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.CUSTOM);
  /**
   * PCMA_WORK is loaded through the PCMA_TESTS set above, not by its own constant.
   */
  public static final TestAndPresetType PCMA_WORK_DEFAULT = TestDb.getTest(BenchmarkTestFamily.PCMA_WORK, Preset.DEFAULT);
}

/*
 * Checks the scores ScoreFormulas writes into a run of Ice Storm Extreme from workload results.
 * The helpers add one workload set per workload type with a single pass-1 fps result, the formulas
 * are applied, and each score is read back by base type at pass index -1. JUnit builds a new
 * instance for each test method, so each test starts with a fresh run holding only the workloads
 * it adds.
 */
package com.nornetec.arielle.productdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;

import org.junit.Test;

public class ScoreFormulasTest {

  private final TestAndPresetType test;
  private final BenchmarkRunState run;

  public ScoreFormulasTest() {
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    test = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
    run = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.2"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(test, new Version("1.2")), TestRunType.EXPLICIT));
  }

  /**
   * Adds a set whose enum constant has the workload type's name, one workload and one result of
   * the given status. The fps goes in as the primary item, typed by the result type of that same
   * constant name, so the name must exist in both enums and in the database.
   */
  private void workload(WorkloadType type, Status status, double fps) {
    WorkloadSet set = new WorkloadSet(WorkloadSetTypeEnum.valueOf(type.name()), run);
    Workload workload = new Workload(type, set);
    WorkloadResult result = new WorkloadResult(1, status);
    result.setPrimaryResultItem(new TypedWorkloadResultItem(
        TestDb.getResultTypeByJavaConstantName(type.name()), fps));
    workload.addResult(result);
    set.addWorkload(workload);
    run.addSet(set);
  }

  /**
   * Returns the first run result of the base type at pass index -1, skipping results of other
   * passes, or null when the formulas wrote none; the failed-workload test relies on that null.
   */
  private Integer score(ResultBaseType baseType) {
    for (com.nornetec.arielle.model.BenchmarkResult result : run.getResults()) {
      if (result.getResultType().getResultBaseType() == baseType && result.getPassIndex() == -1) {
        return result.getIntValue();
      }
    }
    return null;
  }

  @Test
  public void scoresAreComputedFromTheFpsOfTheGraphicsAndPhysicsTests() {
    // The Demo workload at 99 fps is left out of every score: the graphics score comes out 4800
    // here, just as in the test without Demo.
    workload(WorkloadType.ICE_STORM_DEMO_EXTREME, Status.OK, 99);
    workload(WorkloadType.ICE_STORM_GT1_EXTREME, Status.OK, 60);
    workload(WorkloadType.ICE_STORM_GT2_EXTREME, Status.OK, 40);
    workload(WorkloadType.ICE_STORM_PHYSICS_EXTREME, Status.OK, 30);

    new ScoreFormulas(test).applyFormulas(run, null);

    // The expected numbers agree with 100 times harmonic means. GT1 60 and GT2 40 fps give 100 ×
    // 2/(1/60 + 1/40) = 4800, and physics 30 fps gives 3000. 4800 with 3000 give 2/(1/4800 +
    // 1/3000) ≈ 3692.3, stored as 3692.
    assertEquals(Integer.valueOf(4800), score(ResultBaseType.GRAPHICS_SCORE));
    assertEquals(Integer.valueOf(3000), score(ResultBaseType.PHYSICS_SCORE));
    assertEquals(Integer.valueOf(3692), score(ResultBaseType.DM_SCORE));
  }

  @Test
  public void aScoreNeedsAllItsWorkloadsToEndOk() {
    workload(WorkloadType.ICE_STORM_GT1_EXTREME, Status.OK, 60);
    workload(WorkloadType.ICE_STORM_GT2_EXTREME, Status.OK, 40);
    // Physics ends in ERROR, so the physics score and the overall score are missing, while
    // graphics from its two OK workloads is still 4800.
    workload(WorkloadType.ICE_STORM_PHYSICS_EXTREME, Status.ERROR, 30);

    new ScoreFormulas(test).applyFormulas(run, null);

    assertEquals(Integer.valueOf(4800), score(ResultBaseType.GRAPHICS_SCORE));
    assertNull(score(ResultBaseType.PHYSICS_SCORE));
    assertNull(score(ResultBaseType.DM_SCORE));
  }
}

/*
 * Builds a run state for the Ice Storm Extreme test with two workload sets of one workload each,
 * and checks two things the run state coordinates. A setting looked up on a workload falls back to
 * its set and then to the run. A finished workload result is routed by the run's execution state
 * to the current workload. The test database must be loaded first, since the run's test is fetched
 * from it.
 */
package com.nornetec.arielle.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;

import org.junit.Test;

public class BenchmarkRunStateTest {

  /**
   * A workload gets the settings of its set and run unless it has its own, and a result lands on
   * the workload the execution state points at, in the pass it reports.
   */
  @Test
  public void workloadsInheritSettingsAndTheCurrentOneGetsTheResult() {
    // TestDbTest shows that getTest on a family that was not loaded throws
    // IllegalArgumentException, so the family is loaded before the lookup below.
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    BenchmarkRunState state = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.3"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME), new Version("1.2")),
        TestRunType.EXPLICIT));
    // Sets are added GT1 first, then GT2, and getAllWorkloads must report them back in that order
    // at the end.
    Workload gt1 = addSet(state, WorkloadSetTypeEnum.ICE_STORM_GT1_EXTREME, WorkloadType.ICE_STORM_GT1_EXTREME);
    Workload gt2 = addSet(state, WorkloadSetTypeEnum.ICE_STORM_GT2_EXTREME, WorkloadType.ICE_STORM_GT2_EXTREME);

    // Both settings sit on the run state only; GT2 then gets its own license key, which must win
    // over the run's.
    state.setSetting(new ConcreteSetting(SettingType.LICENSE_KEY, "RUN-KEY"));
    state.setSetting(new ConcreteSetting(SettingType.SPEED_RUN, true));
    gt2.setSetting(new ConcreteSetting(SettingType.LICENSE_KEY, "OWN-KEY"));
    assertEquals("RUN-KEY", gt1.getSettingByType(SettingType.LICENSE_KEY).getStringValue());
    // GT2's list holds its own key followed by the inherited SPEED_RUN and no second LICENSE_KEY,
    // so an own setting replaces the inherited one of the same type; index 1 is therefore
    // SPEED_RUN.
    assertEquals("[LICENSE_KEY=OWN-KEY, SPEED_RUN=true]", gt2.getSettings().toString());
    assertTrue(gt2.getSettings().get(1).getBooleanValue());
    // With the key removed from the run and none on GT1's set, GT1 has nothing to inherit and the
    // lookup gives null rather than throwing.
    state.removeSettingByType(SettingType.LICENSE_KEY);
    assertNull(gt1.getSettingByType(SettingType.LICENSE_KEY));

    // After this single transition from the initial state, the asserts below expect the current
    // workload to be GT1, the first one added.
    state.setBmRunExecutionState(BmRunExecutionState.INITIAL_FSM_STATE.stateTransition(BmRunExecutionFsmState.WORKLOAD_STARTED));
    WorkloadResult result = new WorkloadResult(1, Status.OK);
    result.addSecondaryResultItem(new CustomWorkloadResultItem("start_time", "s", 2.5));
    // The result is for pass 1 with one custom item of 2.5 s; integrating it files the item as a
    // Score under pass 1 of GT1 only, and GT2 gets nothing.
    state.integrateCurrentWorkloadResult(result);
    assertEquals(ImmutableList.of(new Score("start_time", 2.5, "s")), gt1.findCustomResults(1));
    assertEquals(ImmutableList.of(), gt2.findCustomResults(1));
    assertEquals(1, state.getRunCount());
    assertEquals(ImmutableList.of(gt1, gt2), state.getAllWorkloads());
  }

  /**
   * Links both ways: the workload and the set are each constructed with their parent and then also
   * added to it, before the workload is returned.
   */
  private static Workload addSet(BenchmarkRunState state, WorkloadSetTypeEnum setType, WorkloadType workloadType) {
    WorkloadSet set = new WorkloadSet(setType, state);
    Workload workload = new Workload(workloadType, set);
    set.addWorkload(workload);
    state.addSet(set);
    return workload;
  }
}

/*
 * Builds an Ice Storm Extreme run state by hand with whole-run scores, one single-pass score and
 * one workload result. It turns the state into a ResultJson with OS version "7", then writes and
 * reads it back through JsonUtil's common mapper. The same assertions run on the built object and
 * the read one, so a field lost in the JSON round trip fails just as a wrong value does.
 */
package com.nornetec.sereia.model;

import static org.junit.Assert.assertEquals;

import com.nornetec.arielle.model.BenchmarkResult;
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
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.JsonUtil;

import org.junit.Test;

public class ResultJsonTest {

  /**
   * A stored result: the run's whole-run overall score, its whole-run scores and the typed primary
   * results of its workloads as sub-scores (not the single-pass ones), and the same after a round
   * trip through the common mapper as the results database does.
   */
  @Test
  public void ofRunStateTakesWholeRunScoresAndWorkloadResultsAndSurvivesJson() throws Exception {
    // TestDb must be loaded before getTest and before any type() lookup, since both read from it.
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    TestAndPresetType extreme = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
    BenchmarkRunState state = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.3"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(extreme, new Version("1.2")), TestRunType.EXPLICIT));
    // Index -1 marks the whole-run results. The 4700 added at index 0 is a single-pass score and
    // is expected to be left out of both the overall score and the sub-scores.
    state.addResult(new BenchmarkResult(-1, type("ICE_STORM_GRAPHICS_SCORE_EXTREME"), 5100));
    state.addResult(new BenchmarkResult(-1, type("ICE_STORM_SCORE_EXTREME"), 4800));
    state.addResult(new BenchmarkResult(0, type("ICE_STORM_SCORE_EXTREME"), 4700));
    WorkloadSet set = new WorkloadSet(WorkloadSetTypeEnum.ICE_STORM_GT1_EXTREME, state);
    Workload gt1 = new Workload(WorkloadType.ICE_STORM_GT1_EXTREME, set);
    // The primary item of this workload result (59.94) is expected to become the third sub-score.
    WorkloadResult fps = new WorkloadResult(1, Status.OK);
    fps.setPrimaryResultItem(new TypedWorkloadResultItem(type("ICE_STORM_GT1_EXTREME"), 59.94));
    gt1.addResult(fps);
    set.addWorkload(gt1);
    state.addSet(set);

    ResultJson result = ResultJson.of(state, "7");
    String json = JsonUtil.getCommonMapper().writeValueAsString(result);
    ResultJson read = JsonUtil.getCommonMapper().readValue(json, ResultJson.class);

    // The built and the read ResultJson are checked alike, so serialisation must keep the test
    // type, the scores and the OS version.
    for (ResultJson each : new ResultJson[]{result, read}) {
      assertEquals(extreme, each.getTestAndPresetType());
      assertEquals(4800, each.getOverallScore());
      assertEquals("7", each.getOsVersion());
      // Three sub-scores are expected: the two whole-run scores, then the GT1 workload result.
      // Index 0 is not checked here.
      assertEquals(3, each.getSubScores().size());
      assertEquals(type("ICE_STORM_SCORE_EXTREME"), each.getSubScores().get(1).getResultType());
      // A delta of 0 demands the exact double value.
      assertEquals(4800, each.getSubScores().get(1).getScore(), 0);
      assertEquals(type("ICE_STORM_GT1_EXTREME"), each.getSubScores().get(2).getResultType());
      assertEquals(59.94, each.getSubScores().get(2).getScore(), 0);
    }
  }

  /**
   * Resolves a ResultType by the name of its Java constant, which only works once TestDb has been
   * loaded.
   */
  private static ResultType type(String javaConstantName) {
    return TestDb.getResultTypeByJavaConstantName(javaConstantName);
  }
}

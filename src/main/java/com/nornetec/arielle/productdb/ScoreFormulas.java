/*
 * Reads the last OK frame rates of GT_1, GT_2 and PHYSICS_TEST for one test from a run state. It
 * turns them into graphics, physics and combined scores, and adds each score as a BenchmarkResult
 * rounded to an integer. Which scores are stored depends on the result types the test database has
 * for the test, looked up once per score.
 */
package com.nornetec.arielle.productdb;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The score formulas of a test, applied to the frame rates its workloads measured:
 * <ul>
 * <li>graphics score = POINTS_PER_FPS x the harmonic mean of the graphics tests' fps (GT_1, GT_2);
 * <li>physics score = POINTS_PER_FPS x the physics test's fps;
 * <li>score = the harmonic mean of the graphics and the physics score.
 * </ul>
 * A score is added when the test has a result type for it and the run has the results it is
 * computed from (workload results with status OK); a test without score types gets none.
 */
public class ScoreFormulas {

  private static final Logger log = LoggerFactory.getLogger(ScoreFormulas.class);

  public static final double POINTS_PER_FPS = 100;

  private final TestAndPresetType test;

  public ScoreFormulas(TestAndPresetType test) {
    this.test = test;
  }

  /**
   * Adds the scores to the run.
   *
   * @param passIndex the pass whose workload results count; null for the whole run, whose scores
   *                  get pass index -1
   */
  public void applyFormulas(BenchmarkRunState benchmarkRunState, Integer passIndex) {
    Double gt1 = findFps(benchmarkRunState, ResultBaseType.GT_1, passIndex);
    Double gt2 = findFps(benchmarkRunState, ResultBaseType.GT_2, passIndex);
    Double physics = findFps(benchmarkRunState, ResultBaseType.PHYSICS_TEST, passIndex);
    // Scores for the whole run are stored under pass -1, while findFps still gets the original
    // null so that it matches every run number.
    int pass = passIndex == null ? -1 : passIndex;

    Double graphicsScore = null;
    Double physicsScore = null;
    // Example: GT_1 at 30 fps and GT_2 at 60 fps give 2*30*60/90 = 40, so a graphics score of
    // 4000; physics at 50 fps gives 5000; the combined score is 2*4000*5000/9000, about 4444.4,
    // stored as 4444.
    if (gt1 != null && gt2 != null) {
      graphicsScore = POINTS_PER_FPS * harmonicMean(gt1, gt2);
      addScore(benchmarkRunState, pass, ResultBaseType.GRAPHICS_SCORE, graphicsScore);
    }
    if (physics != null) {
      physicsScore = POINTS_PER_FPS * physics;
      addScore(benchmarkRunState, pass, ResultBaseType.PHYSICS_SCORE, physicsScore);
    }
    // The combined score uses the unrounded values. It is computed even if the test has no result
    // type for one of its parts, since it checks the values and not what addScore stored.
    if (graphicsScore != null && physicsScore != null) {
      addScore(benchmarkRunState, pass, ResultBaseType.DM_SCORE, harmonicMean(graphicsScore, physicsScore));
    }
  }

  private static double harmonicMean(double a, double b) {
    // With both values zero the division would be by zero; the guard returns 0 instead of NaN.
    return a + b == 0 ? 0 : 2 * a * b / (a + b);
  }

  private void addScore(BenchmarkRunState benchmarkRunState, int pass, ResultBaseType baseType, double value) {
    // A base type the test has no result type for is skipped, and nothing is logged for it.
    ResultType resultType = TestDb.findResultTypeByTestAndBaseType(test, baseType);
    if (resultType != ResultType.UNKNOWN) {
      log.info("{} = {}", resultType, value);
      // Math.round gives a long, which is narrowed to int.
      benchmarkRunState.addResult(new BenchmarkResult(pass, resultType, (int) Math.round(value)));
    }
  }

  /**
   * The primary value of the last OK result of this test's workload result type, or null.
   */
  private Double findFps(BenchmarkRunState benchmarkRunState, ResultBaseType baseType, Integer passIndex) {
    Double fps = null;
    for (Workload workload : benchmarkRunState.getAllWorkloads()) {
      for (WorkloadResult result : workload.getResults()) {
        WorkloadResultItem item = result.getPrimaryResultItem();
        if (result.getStatus() == Status.OK && item instanceof TypedWorkloadResultItem
            && (passIndex == null || result.getRunNumber() == passIndex)) {
          ResultType resultType = ((TypedWorkloadResultItem) item).getResultType();
          // There is no break, so later matching results overwrite earlier ones and the last one
          // in workload and result order wins.
          if (resultType.getResultBaseType() == baseType && resultType.getTests().contains(test)) {
            fps = item.getValue();
          }
        }
      }
    }
    return fps;
  }
}

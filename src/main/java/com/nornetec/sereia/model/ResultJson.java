/*
 * Score record of one test run, read by Jackson from the device list or built from a finished run
 * by of. Everything but the sub-scores is fixed; getSubScores hands out the stored list itself and
 * setSubScores replaces it, so callers can sort it or round its scores without a copy. of gathers
 * scores in two passes, first the whole-run results, then the workloads' typed primary results,
 * into one map keyed by result type, and turns the map into the sub-score list in map order.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The scores of one test run: the overall score and the scores below it, with the major version
 * of the OS it ran on. A device in the device list has these per test, and a stored result is
 * one.
 */
public final class ResultJson {

  private final TestAndPresetType testAndPresetType;
  private final int overallScore;
  private final String osVersion;
  /**
   * Not final so setSubScores can replace the list after construction.
   */
  private List<SubScoreJson> subScores;

  @JsonCreator
  public ResultJson(@JsonProperty("testAndPresetType") TestAndPresetType testAndPresetType,
                    @JsonProperty("overallScore") int overallScore,
                    @JsonProperty("osVersion") String osVersion,
                    @JsonProperty("subScores") List<SubScoreJson> subScores) {
    this.testAndPresetType = testAndPresetType;
    this.overallScore = overallScore;
    this.osVersion = osVersion;
    this.subScores = subScores;
  }

  /**
   * The result of the run's explicitly selected test. The overall score is the run's whole-run
   * score of the overall level (0 if it has none); the sub-scores are all its whole-run scores and
   * the typed primary results of its workloads, one per result type, the later one winning.
   */
  public static ResultJson of(BenchmarkRunState state, String osVersion) {
    // Stays 0 when the run has no whole-run result of the overall level.
    int overallScore = 0;
    // A LinkedHashMap keeps each type at the place it was first put; a later put for the same type
    // changes only the value. Example: whole-run X = 100, then workload X = 99.5 gives one
    // sub-score X of 99.5 at X's first place.
    Map<ResultType, Double> scores = new LinkedHashMap<>();
    for (BenchmarkResult result : state.getResults()) {
      // Only results with pass index -1 count here; results of single passes are left out.
      if (result.getPassIndex() == -1) {
        // Whole-run results are integers and are widened to double to share the map with workload
        // values.
        scores.put(result.getResultType(), (double) result.getIntValue());
        // If several whole-run results are of the overall level, the last one in the run's order
        // sets the score.
        if (result.getResultType().getScoreLevel() == ResultLevelType.OVERALL) {
          overallScore = result.getIntValue();
        }
      }
    }
    for (Workload workload : state.getAllWorkloads()) {
      for (WorkloadResult result : workload.getResults()) {
        // instanceof is false for null, so workload results without a typed primary item add
        // nothing.
        if (result.getPrimaryResultItem() instanceof TypedWorkloadResultItem) {
          TypedWorkloadResultItem item = (TypedWorkloadResultItem) result.getPrimaryResultItem();
          scores.put(item.getResultType(), item.getValue());
        }
      }
    }
    List<SubScoreJson> subScores = new ArrayList<>();
    for (Map.Entry<ResultType, Double> score : scores.entrySet()) {
      subScores.add(new SubScoreJson(score.getKey(), score.getValue()));
    }
    // The test comes from the run's first explicit test info item, not from the scores gathered
    // above.
    return new ResultJson(state.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType(), overallScore,
        osVersion, subScores);
  }

  public TestAndPresetType getTestAndPresetType() {
    return testAndPresetType;
  }

  public int getOverallScore() {
    return overallScore;
  }

  public String getOsVersion() {
    return osVersion;
  }

  /**
   * The list itself, so it can be sorted and its scores rounded in place.
   */
  public List<SubScoreJson> getSubScores() {
    return subScores;
  }

  public void setSubScores(List<SubScoreJson> subScores) {
    this.subScores = subScores;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("test", testAndPresetType)
        .add("overallScore", overallScore)
        .add("osVersion", osVersion)
        .add("subScores", subScores == null ? null : subScores.size())
        .toString();
  }
}

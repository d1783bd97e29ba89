/*
 * Holds the whole mutable state of one benchmark run while it is set up, executed and scored.
 * Workloads are reached through the list of workload sets, flattened in set order so that the
 * execution state's workload index picks one. integrateCurrentWorkloadResult attaches a result to
 * that workload, so the execution state must be pointing at the right workload first. Scores are
 * stored as raw BenchmarkResult entries and are turned into Score objects by pass on each read.
 * Nothing here synchronizes, so concurrent use needs outside locking.
 */
package com.nornetec.arielle.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A benchmark run: its tests, workload sets and workloads with their settings and results, the
 * scores computed from them, its errors and where its execution stands.
 */
public final class BenchmarkRunState {

  private final Product product;
  private final Version productVersion;
  /**
   * Never empty: the constructor adds the first test, and items are only ever added, never
   * removed.
   */
  private final List<BenchmarkTestInfoItem> benchmarkTestInfoItems = new ArrayList<>();
  /**
   * Starts as an empty info rather than null; setApplicationInfo replaces the whole object.
   */
  private ApplicationInfo applicationInfo = new ApplicationInfo();
  private BmRunExecutionState bmRunExecutionState = BmRunExecutionState.INITIAL_FSM_STATE;
  /**
   * Replaced, never mutated: addSet builds a new list, so a list returned earlier by getSets does
   * not change.
   */
  private ImmutableList<WorkloadSet> sets = ImmutableList.of();
  private ImmutableSet<WorkloadSetType> selectedWorkloadSetTypes = ImmutableSet.of();
  /**
   * Package-private, so other classes of this package can reach the settings directly.
   */
  final SettingList settings = new SettingList();
  private final List<BenchmarkRunError> runErrors = new ArrayList<>();
  private final List<BenchmarkResult> results = new ArrayList<>();

  /**
   * A run of one test, with empty application info, in the initial execution state.
   */
  public BenchmarkRunState(Product product, Version productVersion, BenchmarkTestInfoItem benchmarkTestInfoItem) {
    this.product = product;
    this.productVersion = productVersion;
    benchmarkTestInfoItems.add(benchmarkTestInfoItem);
  }

  public Product getProduct() {
    return product;
  }

  /**
   * Null only if the run was made without one.
   */
  public Version getProductVersion() {
    return productVersion;
  }

  /**
   * Null only if set so.
   */
  public ApplicationInfo getApplicationInfo() {
    return applicationInfo;
  }

  public void setApplicationInfo(ApplicationInfo applicationInfo) {
    this.applicationInfo = applicationInfo;
  }

  public ImmutableList<BenchmarkTestInfoItem> getBenchmarkTestInfoItems() {
    // Returns a copy, so callers cannot add or remove tests except through
    // addBenchmarkTestInfoItem.
    return ImmutableList.copyOf(benchmarkTestInfoItems);
  }

  public void addBenchmarkTestInfoItem(BenchmarkTestInfoItem benchmarkTestInfoItem) {
    benchmarkTestInfoItems.add(benchmarkTestInfoItem);
  }

  /**
   * Returns null if no test was explicitly selected to run.
   */
  public BenchmarkTestInfoItem findFirstExplicitBenchmarkTestInfoitem() {
    // Scans in insertion order, so when several tests are explicit the first one added is
    // returned.
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      if (item.isExplicitlySelectedToRun()) {
        return item;
      }
    }
    return null;
  }

  /**
   * Returns null if the test is not in the run.
   */
  public BenchmarkTestInfoItem getBenchmarkTestInfoItem(TestAndPresetType test) {
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      // The == compares references, so a match needs the very instance held by the item; an equal
      // copy is not found.
      if (item.getTestAndPresetType() == test) {
        return item;
      }
    }
    return null;
  }

  public ImmutableList<TestAndPresetType> getTests() {
    ImmutableList.Builder<TestAndPresetType> tests = ImmutableList.builder();
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      tests.add(item.getTestAndPresetType());
    }
    return tests.build();
  }

  /**
   * True if any test of the run has the custom preset.
   */
  public boolean isCustom() {
    // A single custom test makes the whole run custom, and isDefaultSettings is just the negation
    // of this.
    for (TestAndPresetType test : getTests()) {
      if (test.getPreset().isCustom()) {
        return true;
      }
    }
    return false;
  }

  public boolean isDefaultSettings() {
    return !isCustom();
  }

  public BmRunExecutionState getBmRunExecutionState() {
    return bmRunExecutionState;
  }

  public void setBmRunExecutionState(BmRunExecutionState bmRunExecutionState) {
    this.bmRunExecutionState = bmRunExecutionState;
  }

  public ImmutableList<WorkloadSet> getSets() {
    return sets;
  }

  public void setSets(ImmutableList<WorkloadSet> sets) {
    this.sets = sets;
  }

  public void addSet(WorkloadSet set) {
    sets = ImmutableList.<WorkloadSet>builder().addAll(sets).add(set).build();
  }

  /**
   * The workloads of all sets, in run order.
   */
  public ImmutableList<Workload> getAllWorkloads() {
    // Set order, and then workload order within each set, gives the global index used by
    // BmRunExecutionState; sets of 2 and 3 workloads give indexes 0 to 4, and index 2 is the first
    // workload of the second set.
    ImmutableList.Builder<Workload> workloads = ImmutableList.builder();
    for (WorkloadSet set : sets) {
      workloads.addAll(set.getWorkloads());
    }
    return workloads.build();
  }

  /**
   * @throws IndexOutOfBoundsException unless 0 <= index < number of workloads
   */
  public Workload findByIndex(int index) {
    // Rebuilds the flattened list on every call and then indexes into it.
    return getAllWorkloads().get(index);
  }

  public ImmutableSet<WorkloadSetType> getSelectedWorkloadSetTypes() {
    return selectedWorkloadSetTypes;
  }

  public void setSelectedWorkloadSetTypes(ImmutableSet<WorkloadSetType> selectedWorkloadSetTypes) {
    this.selectedWorkloadSetTypes = selectedWorkloadSetTypes;
  }

  /**
   * Sets a run-level setting, replacing the run's one of the same type.
   */
  public void setSetting(ConcreteSetting setting) {
    settings.set(setting);
  }

  /**
   * The run-level setting of the type, or null.
   */
  public ConcreteSetting getSettingByType(SettingType type) {
    return settings.get(type);
  }

  public void removeSettingByType(SettingType type) {
    settings.remove(type);
  }

  /**
   * The run-level settings, in the order they were first set.
   */
  public ImmutableList<ConcreteSetting> getSettings() {
    return settings.asList();
  }

  /**
   * Adds the result to the workload the execution state points at.
   */
  public void integrateCurrentWorkloadResult(WorkloadResult result) {
    // The execution state must point at the workload that produced the result; an index past the
    // last workload makes findByIndex throw IndexOutOfBoundsException.
    findByIndex(bmRunExecutionState.getCurrentWorkloadIndex()).addResult(result);
  }

  public void addRunError(BenchmarkRunError error) {
    runErrors.add(error);
  }

  public ImmutableList<BenchmarkRunError> getRunErrors() {
    return ImmutableList.copyOf(runErrors);
  }

  /**
   * The first error of the run, the one shown to the user, or null if there is none.
   */
  public BenchmarkRunError findSingleError() {
    // Later errors stay in getRunErrors but never replace the first one here.
    return runErrors.isEmpty() ? null : runErrors.get(0);
  }

  public void addResult(BenchmarkResult result) {
    results.add(result);
  }

  public ImmutableList<BenchmarkResult> getResults() {
    return ImmutableList.copyOf(results);
  }

  /**
   * The highest pass index of any score or workload result, 0 if there is none; passes run from 0
   * to this, and -1 stands for the whole run.
   */
  public int getRunCount() {
    // Starts at 0, so whole-run scores at -1 never lower it and a run with no results reports 0.
    int runCount = 0;
    for (BenchmarkResult result : results) {
      runCount = Math.max(runCount, result.getPassIndex());
    }
    for (Workload workload : getAllWorkloads()) {
      for (WorkloadResult result : workload.getResults()) {
        // Workload run numbers and score pass indexes are compared on one scale; scores at passes
        // -1, 0 and 2 plus a workload result at run 1 give 2.
        runCount = Math.max(runCount, result.getRunNumber());
      }
    }
    return runCount;
  }

  /**
   * The whole-run score of the type, or null if the run has none.
   */
  public Score getResult(ResultType type) {
    // Builds the whole map for pass -1 and then picks one entry, so each lookup scans all results.
    return getScoresForPassIndex(-1).get(type);
  }

  /**
   * The scores of one pass by type; of two scores of the same type, the later one.
   */
  public ImmutableMap<ResultType, Score> getScoresForPassIndex(int passIndex) {
    // A LinkedHashMap keeps the order in which each type first appears; a later result of the same
    // type overwrites the value but not its position.
    Map<ResultType, Score> scores = new LinkedHashMap<>();
    for (BenchmarkResult result : results) {
      if (result.getPassIndex() == passIndex) {
        ResultType type = result.getResultType();
        // Each Score takes the type's UI name and the English unit suffix from its formatter, so
        // the map is ready to show; a value of 0 still yields a score.
        scores.put(type, new Score(type.getUiName(), result.getIntValue(), type.getFormatter().getSuffixEnglishUnit()));
      }
    }
    // Returns an immutable snapshot, which is an empty map when the pass has no results.
    return ImmutableMap.copyOf(scores);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("product", product)
        .add("productVersion", productVersion)
        .add("tests", benchmarkTestInfoItems)
        .add("sets", sets)
        .add("settings", settings.asList())
        .add("results", results)
        .add("runErrors", runErrors)
        .add("executionState", bmRunExecutionState)
        .toString();
  }
}

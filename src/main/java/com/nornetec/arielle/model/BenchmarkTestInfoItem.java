/*
 * Pairs a fixed test version with a run type that can change after creation; only the run type
 * EXPLICIT counts as explicitly selected.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;

/**
 * A test of a run, with its version and why it is in the run.
 */
public final class BenchmarkTestInfoItem {

  private final BenchmarkTestVersion benchmarkTestVersion;
  /**
   * Not final: setTestRunType can change why the test is in the run, and so also what
   * isExplicitlySelectedToRun returns.
   */
  private TestRunType testRunType;

  public BenchmarkTestInfoItem(BenchmarkTestVersion benchmarkTestVersion, TestRunType testRunType) {
    this.benchmarkTestVersion = benchmarkTestVersion;
    this.testRunType = testRunType;
  }

  public BenchmarkTestVersion getBenchmarkTestVersion() {
    return benchmarkTestVersion;
  }

  public TestAndPresetType getTestAndPresetType() {
    return benchmarkTestVersion.getTestAndPresetType();
  }

  /**
   * The test, as the key of its result types.
   */
  public TestAndPresetType getTestAndPresetKey() {
    // The same value as getTestAndPresetType, read from the test version.
    return benchmarkTestVersion.getTestAndPresetType();
  }

  public TestRunType getTestRunType() {
    return testRunType;
  }

  public void setTestRunType(TestRunType testRunType) {
    this.testRunType = testRunType;
  }

  public boolean isExplicitlySelectedToRun() {
    return testRunType == TestRunType.EXPLICIT;
  }

  @Override
  public String toString() {
    return benchmarkTestVersion + " " + testRunType;
  }
}

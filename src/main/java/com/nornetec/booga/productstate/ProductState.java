/*
 * Holds the product's shared model: the list of per-DLC install states, the overall discovery
 * status and the recommended benchmark test. The DLC list is replaced as a whole and never edited
 * in place, so a reader holding the old list sees a consistent snapshot. Recommending a test works
 * differently: it changes the BenchmarkTestState objects that the DLC states share. In JSON the
 * list appears as "benchmarks" and the status as "discovery".
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

@JsonPropertyOrder(alphabetic = true)
public class ProductState {

  /**
   * Volatile so that a reader on another thread sees the newest list reference once
   * setDlcInstallStates or replaceDlcStateFor assigns one.
   */
  public volatile ImmutableList<DlcInstallState> dlcInstallStates = ImmutableList.of();
  private ChopsStatus chopsStatus = new ChopsStatus(OverallState.UNKNOWN, SimpleProgress.ZERO);
  @JsonIgnore
  private BenchmarkTestState recommendedBenchmarkTest;

  public ImmutableList<DlcInstallState> getBenchmarks() {
    return dlcInstallStates;
  }

  public ChopsStatus getDiscovery() {
    return chopsStatus;
  }

  @JsonIgnore
  public ImmutableList<DlcInstallState> getDlcInstallStates() {
    return dlcInstallStates;
  }

  @JsonIgnore
  public void setRecommendedBenchmarkTest(BenchmarkTestState recommendedBenchmarkTest) {
    this.recommendedBenchmarkTest = recommendedBenchmarkTest;

    // Sets the flag on each test equal to the argument and clears it on all the rest, walking the
    // tests of every current DLC.
    for (BenchmarkTestState benchmarkTestState : getBenchmarkTestStates()) {
      if (benchmarkTestState.equals(recommendedBenchmarkTest)) {
        benchmarkTestState.setRecommended(true);
      } else {
        benchmarkTestState.setRecommended(false);
      }
    }
  }

  @JsonIgnore
  public BenchmarkTestState getRecommendedBenchmarkTest() {
    return this.recommendedBenchmarkTest;
  }

  @JsonIgnore
  public ImmutableList<BenchmarkTestState> getBenchmarkTestStates() {
    // Flattens the tests of every DLC in list order, e.g. DLCs with tests [A, B] and [C] give [A,
    // B, C].
    ImmutableList.Builder<BenchmarkTestState> builder = new ImmutableList.Builder<>();
    for (DlcInstallState dlcInstallState : getDlcInstallStates()) {
      for (BenchmarkTestState benchmarkTestState : dlcInstallState.getTests()) {
        builder.add(benchmarkTestState);
      }
    }

    return builder.build();
  }

  public BenchmarkTestState getBenchmarkTestState(TestAndPresetType testAndPresetType) {
    for (BenchmarkTestState benchmarkTestState : getBenchmarkTestStates()) {
      // Compares by reference and returns the first match in flattened order, or null when no DLC
      // provides that test.
      if (benchmarkTestState.getBenchmarkTest() == testAndPresetType) {
        return benchmarkTestState;
      }
    }

    return null;
  }

  @JsonIgnore
  public void setDlcInstallStates(ImmutableList<DlcInstallState> dlcInstallStates) {
    Preconditions.checkNotNull(dlcInstallStates);
    this.dlcInstallStates = dlcInstallStates;
  }

  @JsonIgnore
  public boolean isChopsWorking() {
    return chopsStatus.getChopsOverallState().isWorking();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("discoveryState", chopsStatus.getChopsOverallState())
            .add("discoveryProgress", chopsStatus.getProgress())
            .add("dlcInstallStates", dlcInstallStates)
            .toString();
  }

  public DlcInstallState replaceDlcStateFor(DlcInstallState dlcInstallState) {
    ChopsDlcToProductBindingKey dlcBindingKey = dlcInstallState.getChopsDlcToProductBindingKey();

    ImmutableList.Builder<DlcInstallState> states = ImmutableList.builder();

    // Builds a new list in the same order, putting the given state in place of every entry whose
    // key equals its key; if none matches, the new list holds the old entries and the argument is
    // still returned.
    for (DlcInstallState dlcState : dlcInstallStates) {
      if (dlcState.getChopsDlcToProductBindingKey().equals(dlcBindingKey)) {
        dlcState = dlcInstallState;
      }

      states.add(dlcState);
    }

    // Publishes the rebuilt list with a single volatile write, so code already iterating the
    // previous list is not disturbed.
    dlcInstallStates = states.build();
    return dlcInstallState;
  }

  @JsonIgnore
  public ChopsStatus getChopsStatus() {
    return chopsStatus;
  }

  @JsonIgnore
  public void setChopsStatus(ChopsStatus chopsStatus) {
    this.chopsStatus = chopsStatus;
  }
}

/*
 * Holds one DLC's install status as a mostly immutable value: the definition and the test list
 * stay fixed, while each apply and copy method returns a new instance with install state, error,
 * known problems or progress replaced. Jackson writes the non-ignored getters in alphabetical
 * property order, so the JSON carries the name, size, state, hidden flag, tests, progress
 * percentage, estimate, speed and known problems. The raw install state, error, progress object
 * and binding key stay out of it.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcFlag;
import com.nornetec.arielle.util.FormatUtil;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

@JsonPropertyOrder(alphabetic = true)
public class DlcInstallState {

  private final DlcDefinition dlcDefinition;
  private final InstallState installState;
  private final String error;
  // Not immutable, so careful!
  private final ImmutableList<BenchmarkTestState> tests;
  /**
   * Not final because addKnownProblem swaps a larger set into this same instance; every other
   * change goes through a new instance.
   */
  private ImmutableSet<String> knownProblems;

  // Replaced only through applyProgressTransition or copyWith
  private final Progress progress;

  /**
   * A fresh state starts as NOT_DISCOVERED with no error, no known problems and zero progress
   * until a transition fills it in.
   */
  public DlcInstallState(DlcDefinition dlcDefinition, ImmutableList<BenchmarkTestState> tests) {
    this(dlcDefinition, InstallState.NOT_DISCOVERED, /*error*/ null, tests, ImmutableSet.of(), SimpleProgress.ZERO);
  }

  private DlcInstallState(
          DlcDefinition dlcDefinition,
          InstallState installState,
          String error,
          ImmutableList<BenchmarkTestState> tests,
          ImmutableSet<String> knownProblems,
          Progress progress
  ) {
    this.dlcDefinition = dlcDefinition;
    this.installState = installState;
    this.error = error;
    this.tests = tests;
    this.knownProblems = knownProblems;
    this.progress = progress;
  }

  /**
   * Keeps the definition, the error and the very same tests list object, so BenchmarkTestState
   * changes made through one copy show through all copies.
   */
  public DlcInstallState copyWith(InstallState installState, ImmutableSet<String> knownProblems, Progress progress) {
    return new DlcInstallState(dlcDefinition, installState, error, tests, knownProblems, progress);
  }

  public DlcInstallState applyKnownProblems(ImmutableSet<String> knownProblems) {
    return new DlcInstallState(dlcDefinition, installState, error, tests, knownProblems, progress);
  }

  public DlcInstallState applyErrorTransition(String error) {
    return new DlcInstallState(dlcDefinition, installState, error, tests, knownProblems, progress);
  }

  public DlcInstallState applyProgressTransition(Progress progress) {
    return new DlcInstallState(dlcDefinition, installState, error, tests, knownProblems, progress);
  }

  public String getDlcName() {
    return dlcDefinition.getDlcName();
  }

  public Integer getSize() {
    // For the DLC whose name equals this constant, the size is a fixed 361 rather than the
    // definition's value.
    if (getDlcName().equals(ChopsUiConstants.DLC_DATA_NAME_WORK)) {
      return 361;
    }

    return dlcDefinition.getSize();
  }

  public InstallState getDlcState() {
    return installState;
  }

  public boolean isHidden() {
    return dlcDefinition.getFlags().contains(DlcFlag.HIDDEN);
  }

  public ImmutableList<BenchmarkTestState> getTests() {
    return tests;
  }

  public int getProgress() {
    return progress.getPercentage();
  }

  public double getEstimate() {
    return progress.getSecondsRemaining();
  }

  public double getCurrentSpeed() {
    // Converts bytes per second to MiB per second, e.g. 1572864 / 1024 / 1024 = 1.5.
    double speed = progress.getEstimatedBytesPerSecond() / 1024D / 1024D;
    String strSpeed = FormatUtil.to1DecimalString(speed);

    // Formats to one decimal and parses the text back, so the value carries at most the one
    // decimal FormatUtil renders; the "INF" text is mapped to positive infinity because
    // Double.valueOf does not accept it.
    return strSpeed.equals("INF") ? Double.POSITIVE_INFINITY : Double.valueOf(strSpeed);
  }

  public ImmutableSet<String> getKnownProblems() {
    return knownProblems;
  }

  @JsonIgnore
  public InstallState getInstallState() {
    return installState;
  }

  @JsonIgnore
  public String getError() {
    return error;
  }

  @JsonIgnore
  public Progress getProgressObject() {
    return progress;
  }

  @JsonIgnore
  public ChopsDlcToProductBindingKey getChopsDlcToProductBindingKey() {
    // Builds a new key from the DLC name on each call; ProductState and the service match DLCs by
    // comparing these keys with equals.
    return new ChopsDlcToProductBindingKey(getDlcName());
  }

  @JsonIgnore
  @Deprecated
  public void addKnownProblem(KnownProblem problem) {
    // Rebuilds the set with the problem's enum name added, and a name already present leaves the
    // set unchanged; the service's next transition replaces this whole set through copyWith.
    knownProblems = new ImmutableSet.Builder<String>().addAll(knownProblems).add(problem.name()).build();
  }
}

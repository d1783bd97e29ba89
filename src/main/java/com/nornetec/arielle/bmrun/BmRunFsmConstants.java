/*
 * Holds the table BmRunFsmDriver checks every change of state against. A change to a state not
 * listed as a successor makes the driver throw, and the run keeps its state. The table encodes the
 * whole order of a run: setup, the precondition wait with an optional battery wait loop, a
 * per-workload cycle that can go back to cleanup for the next workload or pass, and finalization.
 */
package com.nornetec.arielle.bmrun;

import static com.nornetec.arielle.model.BmRunExecutionFsmState.BEFORE_FIRST_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.BENCHMARK_COMPLETED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.CLOSE_BATTERY_WAIT_DIALOG;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.FINALIZE_BENCHMARK_RESULT;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.INITIALIZE_BENCHMARK;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.INSTALL_DLC;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.NOT_STARTED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.START_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BATTERY_CHARGING;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BENCHMARK_PRECONDITIONS;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WILL_RUN_NEXT_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_RESULT_AVAILABLE;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_STARTED;

import com.google.common.collect.ImmutableSetMultimap;
import com.nornetec.arielle.model.BmRunExecutionFsmState;

/**
 * Same-state results are never looked up in the table, because the driver lets them through first.
 * Within the table, WAIT_NOT_ENOUGH_BATTERY and WAIT_BATTERY_CHARGING lead to each other both
 * ways, so a battery test can switch between them as plug and level change. NOT_STARTED may skip
 * INSTALL_DLC, and WORKLOAD_RESULT_AVAILABLE may go straight to FINALIZE_BENCHMARK_RESULT when a
 * run error ends the run early. No entry starts at BENCHMARK_COMPLETED.
 */
public final class BmRunFsmConstants {

  /**
   * Private, so the class only serves its constant.
   */
  private BmRunFsmConstants() {
  }

  /**
   * The transitions a run on Android may make, from state to state. Staying in a state is always
   * allowed.
   */
  public static final ImmutableSetMultimap<BmRunExecutionFsmState, BmRunExecutionFsmState> ANDROID_ALLOWED_TRANSITIONS =
      ImmutableSetMultimap.<BmRunExecutionFsmState, BmRunExecutionFsmState>builder()
          .putAll(NOT_STARTED, INSTALL_DLC, INITIALIZE_BENCHMARK)
          .putAll(INSTALL_DLC, INITIALIZE_BENCHMARK)
          .putAll(INITIALIZE_BENCHMARK, WAIT_BENCHMARK_PRECONDITIONS)
          .putAll(WAIT_BENCHMARK_PRECONDITIONS, WAIT_NOT_ENOUGH_BATTERY, WAIT_BATTERY_CHARGING, WAIT_PROGRESS_SCREEN)
          .putAll(WAIT_NOT_ENOUGH_BATTERY, WAIT_BATTERY_CHARGING, CLOSE_BATTERY_WAIT_DIALOG)
          .putAll(WAIT_BATTERY_CHARGING, WAIT_NOT_ENOUGH_BATTERY, CLOSE_BATTERY_WAIT_DIALOG)
          .putAll(CLOSE_BATTERY_WAIT_DIALOG, WAIT_PROGRESS_SCREEN)
          .putAll(WAIT_PROGRESS_SCREEN, BEFORE_FIRST_WORKLOAD)
          .putAll(BEFORE_FIRST_WORKLOAD, WAIT_PREVIOUS_WORKLOAD_CLEANUP)
          .putAll(WAIT_PREVIOUS_WORKLOAD_CLEANUP, START_WORKLOAD)
          .putAll(START_WORKLOAD, WORKLOAD_STARTED)
          .putAll(WORKLOAD_STARTED, WAIT_SERVICES_AFTER_WORKLOAD)
          .putAll(WAIT_SERVICES_AFTER_WORKLOAD, WORKLOAD_RESULT_AVAILABLE)
          .putAll(WORKLOAD_RESULT_AVAILABLE, WILL_RUN_NEXT_WORKLOAD, FINALIZE_BENCHMARK_RESULT)
          .putAll(WILL_RUN_NEXT_WORKLOAD, WAIT_PREVIOUS_WORKLOAD_CLEANUP, FINALIZE_BENCHMARK_RESULT)
          .putAll(FINALIZE_BENCHMARK_RESULT, BENCHMARK_COMPLETED)
          .build();
}

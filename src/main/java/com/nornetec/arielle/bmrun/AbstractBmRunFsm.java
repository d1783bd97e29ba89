/*
 * Dispatches each event to the hook for the state the event carries, so a link overrides only the
 * states it acts in. Every hook it leaves alone returns the event's own execution state, so it
 * changes nothing. BmRunFsmDriver reads that as staying, and ChainedFsm passes it on untouched to
 * the next link. A subclass therefore sees only events of one state per hook and returns either
 * that same state or one derived from it.
 */
package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BmRunExecutionState;

/**
 * A link of the run state machine with one hook per state. Each hook gets the events of its
 * state; by default it keeps the state.
 */
public abstract class AbstractBmRunFsm implements BmRunFsm {

  /**
   * The switch reads the state of the event's execution state. In a chain, that is the state the
   * earlier links returned, which need not be the state stored in the run yet.
   */
  @Override
  public BmRunExecutionState processFsmEvent(BmRunFsmEvent fsmEvent) {
    switch (fsmEvent.getFsmState()) {
      case NOT_STARTED: return stateNotStarted(fsmEvent);
      case INSTALL_DLC: return stateInstallDlc(fsmEvent);
      case INITIALIZE_BENCHMARK: return stateInitializeBenchmark(fsmEvent);
      case WAIT_BENCHMARK_PRECONDITIONS: return stateWaitBenchmarkPreconditions(fsmEvent);
      case WAIT_NOT_ENOUGH_BATTERY: return stateWaitNotEnoughBattery(fsmEvent);
      case WAIT_BATTERY_CHARGING: return stateWaitBatteryCharging(fsmEvent);
      case CLOSE_BATTERY_WAIT_DIALOG: return stateCloseBatteryWaitDialog(fsmEvent);
      case WAIT_PROGRESS_SCREEN: return stateWaitProgressScreen(fsmEvent);
      case BEFORE_FIRST_WORKLOAD: return stateBeforeFirstWorkload(fsmEvent);
      case WAIT_PREVIOUS_WORKLOAD_CLEANUP: return stateWaitPreviousWorkloadCleanup(fsmEvent);
      case START_WORKLOAD: return stateStartWorkload(fsmEvent);
      case WORKLOAD_STARTED: return stateWorkloadStarted(fsmEvent);
      case WAIT_SERVICES_AFTER_WORKLOAD: return stateWaitServicesAfterWorkload(fsmEvent);
      case WORKLOAD_RESULT_AVAILABLE: return stateWorkloadResultAvailable(fsmEvent);
      case WILL_RUN_NEXT_WORKLOAD: return stateWillRunNextWorkload(fsmEvent);
      case FINALIZE_BENCHMARK_RESULT: return stateFinalizeBenchmarkResult(fsmEvent);
      case BENCHMARK_COMPLETED: return stateBenchmarkCompleted(fsmEvent);
      // Reached only by a state value with no case above. A state added to the enum needs both a
      // case and a hook here, or every event in it throws.
      default: throw new IllegalStateException("unknown state " + fsmEvent.getFsmState());
    }
  }

  /**
   * Default hook: returning the event's own state object keeps state, workload index and loop
   * counter alike, which is the condition on which the driver stops its loop.
   */
  protected BmRunExecutionState stateNotStarted(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateInstallDlc(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateInitializeBenchmark(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWaitBenchmarkPreconditions(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWaitNotEnoughBattery(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWaitBatteryCharging(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateCloseBatteryWaitDialog(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWaitProgressScreen(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateBeforeFirstWorkload(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWaitPreviousWorkloadCleanup(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWorkloadStarted(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWaitServicesAfterWorkload(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWorkloadResultAvailable(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateWillRunNextWorkload(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  protected BmRunExecutionState stateFinalizeBenchmarkResult(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }

  /**
   * No transition leads out of BENCHMARK_COMPLETED, so staying is the only answer this state may
   * give.
   */
  protected BmRunExecutionState stateBenchmarkCompleted(BmRunFsmEvent fsmEvent) {
    return fsmEvent.getExecutionState();
  }
}

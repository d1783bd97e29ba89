/*
 * Tracks a run's progress as an immutable triple of state machine state, workload index and pass
 * counter. Each method returns a new instance, so the holder, such as BenchmarkRunState, stores
 * the result instead of changing the old state. Moving to the next workload keeps the pass, and
 * nextLoop resets the index to 0 and counts the pass up by one.
 */
package com.nornetec.arielle.model;

import com.google.common.base.MoreObjects;

/**
 * Where a run stands: the state machine state, the workload being run and the loop (pass) it is
 * in. Immutable; a transition gives a new state.
 */
public final class BmRunExecutionState {

  /**
   * A run starts as not started, at the first workload of pass 0.
   */
  public static final BmRunExecutionState INITIAL_FSM_STATE =
      new BmRunExecutionState(BmRunExecutionFsmState.NOT_STARTED, 0, 0);

  private final BmRunExecutionFsmState fsmState;
  private final int currentWorkloadIndex;
  private final int loopingCounter;

  public BmRunExecutionState(BmRunExecutionFsmState fsmState, int currentWorkloadIndex, int loopingCounter) {
    this.fsmState = fsmState;
    this.currentWorkloadIndex = currentWorkloadIndex;
    this.loopingCounter = loopingCounter;
  }

  public BmRunExecutionState stateTransition(BmRunExecutionFsmState newFsmState) {
    return new BmRunExecutionState(newFsmState, currentWorkloadIndex, loopingCounter);
  }

  /**
   * The next workload of the same pass, in the given state.
   */
  public BmRunExecutionState nextWorkload(BmRunExecutionFsmState newFsmState) {
    // The index is not checked against the number of workloads; a later findByIndex throws if it
    // runs past the end.
    return new BmRunExecutionState(newFsmState, currentWorkloadIndex + 1, loopingCounter);
  }

  /**
   * The first workload of the next pass, in the given state.
   */
  public BmRunExecutionState nextLoop(BmRunExecutionFsmState newFsmState) {
    return new BmRunExecutionState(newFsmState, 0, loopingCounter + 1);
  }

  public BmRunExecutionFsmState getFsmState() {
    return fsmState;
  }

  /**
   * The index of the current workload among all workloads of the run.
   */
  public int getCurrentWorkloadIndex() {
    return currentWorkloadIndex;
  }

  /**
   * The pass the run is in, from 0.
   */
  public int getLoopingCounter() {
    return loopingCounter;
  }

  /**
   * The id the current workload is started with (its activity request code), never 0.
   */
  public int getCurrentWorkloadId() {
    // Offset by one so that index 0 gives id 1, and getCurrentWorkloadIndexForId(1) gives back 0.
    return currentWorkloadIndex + 1;
  }

  /**
   * The workload index a workload id stands for.
   */
  public int getCurrentWorkloadIndexForId(int workloadId) {
    // Uses no field of this state, so any instance converts ids the same way.
    return workloadId - 1;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("fsmState", fsmState)
        .add("currentWorkloadIndex", currentWorkloadIndex)
        .add("loopingCounter", loopingCounter)
        .toString();
  }
}

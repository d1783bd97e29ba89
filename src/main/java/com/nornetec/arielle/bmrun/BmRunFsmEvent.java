/*
 * Carries an event type and the execution state it applies to, and hands hooks what the run's host
 * knows. It asks the factory on each call, so values such as system info are read when a hook uses
 * them, not when the event was made. ChainedFsm makes a copy per link with the state the previous
 * link returned, while type and factory stay the same.
 */
package com.nornetec.arielle.bmrun;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * An event at an execution state. What the host knows (cleanup, system info) is asked from the
 * factory when a state needs it.
 */
public final class BmRunFsmEvent {

  private final BmRunFsmEventType type;
  private final BmRunExecutionState executionState;
  private final BmRunFsmEventFactory factory;

  /**
   * Package-private: events come only from BmRunFsmEventFactory.createFsmEvent or from
   * withExecutionState.
   */
  BmRunFsmEvent(BmRunFsmEventType type, BmRunExecutionState executionState, BmRunFsmEventFactory factory) {
    this.type = type;
    this.executionState = executionState;
    this.factory = factory;
  }

  /**
   * The same event at another execution state, as the next link of a chain sees it.
   */
  BmRunFsmEvent withExecutionState(BmRunExecutionState state) {
    return new BmRunFsmEvent(type, state, factory);
  }

  public BmRunFsmEventType getType() {
    return type;
  }

  public BmRunExecutionState getExecutionState() {
    return executionState;
  }

  public BmRunExecutionFsmState getFsmState() {
    return executionState.getFsmState();
  }

  public BenchmarkRunState getBenchmarkRunState() {
    // Comes from the factory, so it is the run's shared state even when executionState is a state
    // an earlier link returned and that is not stored yet.
    return factory.getBenchmarkRunState();
  }

  /**
   * @throws IndexOutOfBoundsException if the run has no workload at the state's index
   */
  public Workload getCurrentWorkload() {
    // Looks up by the index in this event's state. In a chain, that may already be an index an
    // earlier link chose.
    return getBenchmarkRunState().findByIndex(executionState.getCurrentWorkloadIndex());
  }

  public ImmutableList<BenchmarkRunError> getRunErrors() {
    return getBenchmarkRunState().getRunErrors();
  }

  public boolean isWorkloadCleanedUp() {
    return factory.isWorkloadCleanedUp();
  }

  public boolean isSystemInfoRefreshed() {
    return factory.isSystemInfoRefreshed();
  }

  /**
   * An empty one (battery level -1) if no system info has arrived.
   */
  public SystemInfo getSystemInfo() {
    return factory.getSystemInfo();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("type", type).add("state", executionState).toString();
  }
}

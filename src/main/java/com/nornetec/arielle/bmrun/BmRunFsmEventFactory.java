/*
 * Host-side source of events: a subclass supplies the run state and the host's readings, and
 * createFsmEvent stamps each event with whatever execution state the run has stored at that
 * moment.
 */
package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * Gives the driver its events and the events what the run's host knows: whether the previous
 * workload has cleaned up, and the latest system info.
 */
public abstract class BmRunFsmEventFactory {

  protected abstract BenchmarkRunState getBenchmarkRunState();

  /**
   * Whether the previous workload is gone, so that the next one can start.
   */
  protected abstract boolean isWorkloadCleanedUp();

  /**
   * Whether system info has arrived since it was last requested.
   */
  public abstract boolean isSystemInfoRefreshed();

  /**
   * The latest system info; an empty one (battery level -1) if none has arrived.
   */
  public abstract SystemInfo getSystemInfo();

  /**
   * An event of the type at the run's current execution state.
   */
  public BmRunFsmEvent createFsmEvent(BmRunFsmEventType type) {
    // Reads the stored state on every call. BmRunFsmDriver relies on this to give the
    // STATE_ENTERED event the state it has just stored.
    return new BmRunFsmEvent(type, getBenchmarkRunState().getBmRunExecutionState(), this);
  }
}

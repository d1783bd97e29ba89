package com.nornetec.arielle.bmrun;

/**
 * What drives the run state machine.
 */
public enum BmRunFsmEventType {
  /**
   * The run activity was resumed.
   */
  BM_RUN_ACTIVITY_RESUME,
  /**
   * The poller fired in a state that waits for a condition.
   */
  POLLING_TIMER_FIRED,
  /**
   * The current workload's result was added to the run.
   */
  WORKLOAD_RESULT_ADDED,
  /**
   * The current workload did not return in time.
   */
  WORKLOAD_WATCHDOG_FIRED,
  /**
   * Sent by the driver after each transition, so that every state is processed once as it is
   * entered.
   */
  STATE_ENTERED
}

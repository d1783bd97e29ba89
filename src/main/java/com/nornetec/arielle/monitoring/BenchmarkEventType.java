/*
 * Event writes and reads these constants by name, so renaming one changes the events text format.
 */
package com.nornetec.arielle.monitoring;

/**
 * The moments of a workload's life that the monitoring data marks, in their order.
 */
public enum BenchmarkEventType {
  BEGIN_WORKLOAD_INIT,
  BEGIN_WORKLOAD_WORK,
  END_WORKLOAD_WORK,
  END_WORKLOAD_DEINIT
}

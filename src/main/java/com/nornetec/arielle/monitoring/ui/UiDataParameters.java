/*
 * Plain public fields that UiDataBuilder reads at each build; nothing checks them, so they must be
 * set before build is called.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;

import java.util.List;

/**
 * What UiDataBuilder takes from the monitoring data.
 */
public class UiDataParameters {

  /**
   * The variable and variant to give.
   */
  public UiDataType UiDataType;

  /**
   * Only the work of these workloads is given; null or empty for all.
   */
  public List<WorkloadType> Workloads;

  /**
   * With both set, only the samples from a start event to the next end event (both included) are
   * given; with either null, all samples.
   */
  public BenchmarkEventType EventTypeKeepStart;
  /**
   * An end event closes the window whatever its workload; only start events are matched against
   * Workloads.
   */
  public BenchmarkEventType EventTypeKeepEnd;

  /**
   * Whether the time between kept stretches is left out of the times given, when it is at least
   * minContractTime seconds.
   */
  public boolean contractSkippedTime;
  /**
   * Compared in seconds against the time between two kept samples; it is not read when
   * contractSkippedTime is false.
   */
  public double minContractTime;
}

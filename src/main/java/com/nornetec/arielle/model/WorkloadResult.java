/*
 * Result record of one workload run. Status, run number and message are fixed at construction, the
 * primary item is set later, and secondary items are appended in order. The getter returns a copy
 * of the secondary list, so only addSecondaryResultItem changes it.
 */
package com.nornetec.arielle.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * What one run of a workload gave: its status, and a primary value and secondary values. The run
 * number is the pass the workload ran in.
 */
public final class WorkloadResult {

  private final int runNumber;
  private final Status status;
  private final String message;
  private WorkloadResultItem primaryResultItem;
  /**
   * Mutable list owned by the result; getSecondaryResultItems copies it with ImmutableList.copyOf,
   * which rejects null elements, so a null item added here makes that getter throw.
   */
  private final List<WorkloadResultItem> secondaryResultItems = new ArrayList<>();

  public WorkloadResult(int runNumber, Status status) {
    // Delegates with a null message, which getMessage then returns.
    this(runNumber, status, null);
  }

  public WorkloadResult(int runNumber, Status status, String message) {
    this.runNumber = runNumber;
    this.status = status;
    this.message = message;
  }

  public int getRunNumber() {
    return runNumber;
  }

  public Status getStatus() {
    return status;
  }

  /**
   * Null if the run gave none.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Null if none was set.
   */
  public WorkloadResultItem getPrimaryResultItem() {
    return primaryResultItem;
  }

  /**
   * Replaces any earlier primary item.
   */
  public void setPrimaryResultItem(WorkloadResultItem primaryResultItem) {
    this.primaryResultItem = primaryResultItem;
  }

  public void addSecondaryResultItem(WorkloadResultItem item) {
    secondaryResultItems.add(item);
  }

  public ImmutableList<WorkloadResultItem> getSecondaryResultItems() {
    return ImmutableList.copyOf(secondaryResultItems);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("runNumber", runNumber)
        .add("status", status)
        .add("message", message)
        .add("primary", primaryResultItem)
        .add("secondary", secondaryResultItems)
        .toString();
  }
}

/*
 * Holds one benchmark event and converts it to and from the single text cell stored in the events
 * series. The text constructor splits on semicolons and parses each field. It resolves the set
 * name through WorkloadSetTypeUtil and the workload name through WorkloadType.findByName. toString
 * writes the fields back in the same order, so a cell round-trips when both names resolve.
 */
package com.nornetec.arielle.monitoring;

import com.google.common.base.Joiner;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;

/**
 * A benchmark event of the monitoring data: its type, the workload set and workload it belongs
 * to, and the pass (repeat index) and workload index of the run, -1 where unknown. In the events
 * series it is one text cell, type;set name;workload name;repeat index;workload index, e.g.
 * BEGIN_WORKLOAD_WORK;IceStormGt1P;IceStormGt1P;0;1.
 */
public final class Event {

  private static final String SEPARATOR = ";";

  public final BenchmarkEventType type;
  private final WorkloadSetType workloadSet;
  private final WorkloadType workloadType;
  public final int repeatIndex;
  private final int workloadIndex;

  public Event(BenchmarkEventType type, WorkloadSetType workloadSet, WorkloadType workloadType, int repeatIndex,
               int workloadIndex) {
    this.type = type;
    this.workloadSet = workloadSet;
    this.workloadType = workloadType;
    this.repeatIndex = repeatIndex;
    this.workloadIndex = workloadIndex;
  }

  /**
   * Reads the text form; an unknown set name gives WorkloadSetTypeEnum.UNKNOWN and an unknown
   * workload name null.
   *
   * @throws IllegalArgumentException if the text is not an event
   */
  public Event(String serialized) {
    // The -1 limit keeps empty trailing fields, so a cell ending in an empty workload index still
    // splits into five parts and fails in parseInt instead of at the length check.
    String[] parts = serialized.split(SEPARATOR, -1);
    if (parts.length != 5) {
      throw new IllegalArgumentException("not an event: " + serialized);
    }
    // valueOf throws IllegalArgumentException for an unknown type name, and parseInt throws
    // NumberFormatException, a subclass of it, so bad input always surfaces as the documented
    // exception type.
    this.type = BenchmarkEventType.valueOf(parts[0]);
    this.workloadSet = WorkloadSetTypeUtil.getByName(parts[1]);
    this.workloadType = WorkloadType.findByName(parts[2]);
    this.repeatIndex = Integer.parseInt(parts[3]);
    this.workloadIndex = Integer.parseInt(parts[4]);
  }

  public BenchmarkEventType getType() {
    return type;
  }

  public WorkloadSetType getWorkloadSet() {
    return workloadSet;
  }

  public WorkloadType getWorkloadType() {
    return workloadType;
  }

  @Override
  public String toString() {
    // A null set or workload is written as an empty field, so the cell keeps five fields and
    // splits back cleanly; when it is read, those empty names go through the same two lookups.
    return Joiner.on(SEPARATOR).join(type, workloadSet == null ? "" : workloadSet.getName(),
        workloadType == null ? "" : workloadType.getName(), repeatIndex, workloadIndex);
  }
}

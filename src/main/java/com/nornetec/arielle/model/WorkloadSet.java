/*
 * Middle level between a run and its workloads: it keeps workloads in the order they were added,
 * plus its own SettingList. The settings field is package-visible so Workload can read it directly
 * when merging effective settings.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadSetType;

import java.util.ArrayList;
import java.util.List;

/**
 * A workload set of a run, with its workloads in run order and its own settings.
 */
public final class WorkloadSet {

  private final WorkloadSetType type;
  private final BenchmarkRunState parent;
  private final List<Workload> workloads = new ArrayList<>();
  final SettingList settings = new SettingList();

  /**
   * The set is not added to the run; addSet does that.
   */
  public WorkloadSet(WorkloadSetType type, BenchmarkRunState parent) {
    this.type = type;
    this.parent = parent;
  }

  public WorkloadSetType getType() {
    return type;
  }

  public BenchmarkRunState getParent() {
    return parent;
  }

  /**
   * Appends without checking that the workload's parent is this set or that it was not added
   * already.
   */
  public void addWorkload(Workload workload) {
    workloads.add(workload);
  }

  public ImmutableList<Workload> getWorkloads() {
    return ImmutableList.copyOf(workloads);
  }

  public void removeSettingByType(SettingType type) {
    settings.remove(type);
  }

  /**
   * Sets the set's own setting, replacing its own one of the same type.
   */
  public void setSetting(ConcreteSetting setting) {
    settings.set(setting);
  }

  /**
   * The set's own settings, without the run's.
   */
  public ImmutableList<ConcreteSetting> getSettings() {
    // Returns a copy; changes go through setSetting and removeSettingByType.
    return settings.asList();
  }

  @Override
  public String toString() {
    return type.getName() + workloads;
  }
}

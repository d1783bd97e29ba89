/*
 * Lets callers hold any workload set, such as the WorkloadSetTypeEnum constants or the value an
 * Event stores.
 */
package com.nornetec.arielle.model.types;

/**
 * A set of workloads run together.
 */
public interface WorkloadSetType {

  /**
   * The camel-case name, e.g. IceStormGt1P.
   */
  String getName();

  String getUiName();

  Preset getPreset();

  BenchmarkTestFamily getBenchmarkTestFamily();
}

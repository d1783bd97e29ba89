/*
 * Maps each deprecated workload set type to its replacement. The map is immutable and empty, so
 * get returns null for every type and nothing is rewritten.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableMap;

/**
 * Workload set types of old result files that name no compute mode, each with the type that
 * replaced it.
 */
public final class DeprecatedWorkloadSetTypes {

  private DeprecatedWorkloadSetTypes() {
  }

  /**
   * Empty: every workload set type of this test database names its preset.
   */
  public static final ImmutableMap<WorkloadSetType, WorkloadSetType> DEPRECATED_WORKLOAD_SET_TYPES_TO_GOOD_TYPES =
      ImmutableMap.of();
}

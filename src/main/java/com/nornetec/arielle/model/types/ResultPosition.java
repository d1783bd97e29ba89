/*
 * An enum with the single position WORKLOAD_PRIMARY_RESULT.
 */
package com.nornetec.arielle.model.types;

/**
 * Where a workload reports a result.
 */
public enum ResultPosition {
  WORKLOAD_PRIMARY_RESULT
}

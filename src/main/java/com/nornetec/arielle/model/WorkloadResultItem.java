/*
 * Common type for typed and custom workload values, exposing only the number.
 */
package com.nornetec.arielle.model;

/**
 * One value a workload reports.
 */
public interface WorkloadResultItem {

  double getValue();
}

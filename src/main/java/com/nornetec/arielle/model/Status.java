/*
 * Plain enum of outcome constants, with no fields or behaviour of its own.
 */
package com.nornetec.arielle.model;

/**
 * How a workload or a run ended.
 */
public enum Status {
  OK,
  CANCEL,
  ERROR,
  INIT_FAIL,
  ERROR_BATTERY_CHARGING,
  ERROR_NOT_ENOUGH_BATTERY,
  ERROR_POWER_SOURCE_CHANGED,
  ERROR_WORKLOAD_RETURN_DATA
}

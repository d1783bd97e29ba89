/*
 * Bare constants with no fields; nothing here computes the high, low or average.
 */
package com.nornetec.arielle.monitoring;

/**
 * Which values of a measured variable are shown: each sample, or the highest, lowest or average
 * of the series that measure it.
 */
public enum DataVariant {
  RAW,
  HIGH,
  LOW,
  AVERAGE
}

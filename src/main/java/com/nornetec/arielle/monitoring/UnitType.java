/*
 * Bare constants with no fields, so no suffix or conversion comes with them.
 */
package com.nornetec.arielle.monitoring;

/**
 * The unit of monitoring values.
 */
public enum UnitType {
  UNKNOWN,
  SECONDS,
  PERCENTAGE,
  MHZ,
  FRAMES_PER_SECOND
}

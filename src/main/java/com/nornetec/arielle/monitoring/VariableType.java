/*
 * SeriesKey compares this type by identity and writes its name after the colon in CSV column
 * names.
 */
package com.nornetec.arielle.monitoring;

/**
 * What a monitoring series measures.
 */
public enum VariableType {
  EVENTS,
  BATTERY_LEVEL,
  BATTERY_TEMPERATURE,
  CPU_LOAD,
  CPU_FREQUENCY,
  FRAMES_PER_SECOND,
  FRAMES_PER_SECOND_AVG_PER_LOOP,
  DRAWCALLS_PER_FRAME
}

/*
 * A singleton key for the events series; any SeriesKey with EVENTS and the name events equals it,
 * so lookups do not need this instance.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * The series of benchmark events (see Event).
 */
public final class EventSeriesKey extends SeriesKey {

  public static final EventSeriesKey INSTANCE = new EventSeriesKey();

  private EventSeriesKey() {
    super(VariableType.EVENTS, "events");
  }
}

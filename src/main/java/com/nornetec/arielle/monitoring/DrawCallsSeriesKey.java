/*
 * A fixed key that equals any other key with DRAWCALLS_PER_FRAME and the name drawcalls, whatever
 * its class.
 */
package com.nornetec.arielle.monitoring;

/**
 * The draw calls per frame a workload measured.
 */
public class DrawCallsSeriesKey extends SeriesKey {

  public DrawCallsSeriesKey() {
    super(VariableType.DRAWCALLS_PER_FRAME, "drawcalls");
  }
}

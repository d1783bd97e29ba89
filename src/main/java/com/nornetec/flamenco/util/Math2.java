/*
 * Float rounding helper: scales by ten, rounds to the nearest integer, scales back.
 */
package com.nornetec.flamenco.util;

public final class Math2 {

  private Math2() {
  }

  /**
   * Rounds to one decimal, e.g. 59.96 to 60.0.
   */
  public static float round10(float value) {
    return Math.round(value * 10f) / 10f;
  }
}

/*
 * Static number-to-text helpers whose output does not depend on the default locale.
 */
package com.nornetec.arielle.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Numbers as text with a point as decimal separator and no grouping.
 */
public final class FormatUtil {

  private FormatUtil() {
  }

  /**
   * All digits, never an exponent, e.g. 1.0E-5 gives "0.000010".
   */
  public static String toPlainString(double value) {
    // BigDecimal.valueOf goes through Double.toString, so the digits are the shortest ones that
    // round-trip, not the exact binary value. NaN and infinity throw NumberFormatException.
    return BigDecimal.valueOf(value).toPlainString();
  }

  public static String toIntegerString(long value) {
    return Long.toString(value);
  }

  /**
   * One decimal, e.g. 5.26 gives "5.3"; infinity gives "INF".
   */
  public static String to1DecimalString(double value) {
    // Locale.ENGLISH keeps the point as separator, and %.1f rounds half up. NaN is not
    // special-cased and prints as NaN.
    return Double.isInfinite(value) ? "INF" : String.format(Locale.ENGLISH, "%.1f", value);
  }
}

/*
 * A null-tolerant emptiness check; a string of only spaces counts as not empty.
 */
package com.nornetec.arielle.util;

public final class StringUtils {

  private StringUtils() {
  }

  /**
   * False for null and "".
   */
  public static boolean isNotEmpty(String s) {
    return s != null && !s.isEmpty();
  }
}

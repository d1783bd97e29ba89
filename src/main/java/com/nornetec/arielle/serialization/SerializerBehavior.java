/*
 * Chooses, for one deserialization, between failing and logging when input names something
 * unknown. Readers pass one constant down through every nested call and use reject, then skip the
 * element themselves if it returns.
 */
package com.nornetec.arielle.serialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How a deserializer treats a name the test database does not know (a test, result type, workload
 * set, workload) or a value it cannot read.
 */
public enum SerializerBehavior {
  /**
   * The deserialization fails.
   */
  STRICT,
  /**
   * The element is left out with a warning, so files that name tests or results of other versions
   * can still be read.
   */
  NOT_STRICT;

  private static final Logger log = LoggerFactory.getLogger(SerializerBehavior.class);

  /**
   * Reports what could not be read: throws when STRICT, else logs it as left out.
   *
   * @throws IllegalArgumentException when STRICT
   */
  public void reject(String message) {
    if (this == STRICT) {
      throw new IllegalArgumentException(message);
    }
    // Reached only for NOT_STRICT; returning normally is what lets the caller continue past the
    // element.
    log.warn("{}, left out", message);
  }
}

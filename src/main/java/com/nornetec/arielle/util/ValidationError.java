/*
 * An immutable message holder whose text form is the bare message, so it can be logged or joined
 * as it is.
 */
package com.nornetec.arielle.util;

/**
 * A problem found while filling in a run state.
 */
public final class ValidationError {

  private final String message;

  public ValidationError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}

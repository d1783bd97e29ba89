/*
 * Immutable pair of a status and a message; BenchmarkRunState keeps these in order and shows the
 * first one.
 */
package com.nornetec.arielle.model;

/**
 * An error that ended or marred a run.
 */
public final class BenchmarkRunError {

  private final Status status;
  private final String message;

  public BenchmarkRunError(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return status + ": " + message;
  }
}

/*
 * Maps a run error's status to a pair of translation keys and wraps them in a small immutable
 * value that Jackson can build from JSON and write through its getters.
 */
package com.nornetec.arielle.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.Status;

/**
 * The message shown for a run error. Title and message are keys the pages translate.
 */
public final class ErrorUtil {

  private ErrorUtil() {
  }

  /**
   * The keys are the status name and the status name with "_DESC", e.g. CANCEL and CANCEL_DESC; a
   * plain ERROR gives GENERIC_ERROR and GENERIC_ERROR_DESC.
   */
  public static ErrorMessage getErrorMessage(BenchmarkRunError error) {
    // Only Status.ERROR is renamed; every other status uses its enum name unchanged, so each new
    // status constant needs its own key pair in the pages.
    String key = error.getStatus() == Status.ERROR ? "GENERIC_ERROR" : error.getStatus().name();
    return new ErrorMessage(key, key + "_DESC");
  }

  /**
   * Immutable: both fields are final and set only by the constructor.
   */
  public static final class ErrorMessage {
    private final String title;
    private final String message;

    @JsonCreator
    public ErrorMessage(@JsonProperty("title") String title, @JsonProperty("message") String message) {
      this.title = title;
      this.message = message;
    }

    public String getTitle() {
      return title;
    }

    public String getMessage() {
      return message;
    }

    @Override
    public String toString() {
      return title + ": " + message;
    }
  }
}

/*
 * Snapshot with final fields that is handed out as JSON. Jackson writes chopsOverallState and
 * progress in alphabetic order, with progress written as an int percentage rather than as the
 * Progress object.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.progress.Progress;
import com.google.common.base.MoreObjects;

/**
 * The content client's overall state and progress, the "discovery" part of the product state.
 */
@JsonPropertyOrder(alphabetic = true)
public class ChopsStatus {

  private final OverallState chopsOverallState;
  private final Progress progress;

  public ChopsStatus(OverallState chopsOverallState, Progress progress) {
    this.chopsOverallState = chopsOverallState;
    this.progress = progress;
  }

  public OverallState getChopsOverallState() {
    return chopsOverallState;
  }

  /** Percentage. */
  public int getProgress() {
    // Needs a non-null progress from the constructor; the percentage is read on every call, not
    // stored.
    return progress.getPercentage();
  }

  @Override
  public String toString() {
    // Shows the full Progress object, unlike the JSON, which carries only its percentage.
    return MoreObjects.toStringHelper(this).addValue(chopsOverallState).addValue(progress).toString();
  }
}

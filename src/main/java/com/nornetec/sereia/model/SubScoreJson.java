/*
 * One typed score of a result; Jackson reads it from resultType and score.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.ResultType;

/**
 * One score of a result, e.g. a graphics score or the frame rate of a graphics test.
 */
public final class SubScoreJson {

  private final ResultType resultType;
  /**
   * Mutable so a caller can round it in place, for example through the list returned by
   * ResultJson.getSubScores.
   */
  private double score;

  @JsonCreator
  public SubScoreJson(@JsonProperty("resultType") ResultType resultType, @JsonProperty("score") double score) {
    this.resultType = resultType;
    this.score = score;
  }

  public ResultType getResultType() {
    return resultType;
  }

  public double getScore() {
    return score;
  }

  public void setScore(double score) {
    this.score = score;
  }
}

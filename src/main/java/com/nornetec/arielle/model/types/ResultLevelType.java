/*
 * The levels a ResultBaseType assigns; ResultType.getSingleScore searches a test's result types by
 * one of these.
 */
package com.nornetec.arielle.model.types;

/**
 * How high a result stands: the overall score of a test, the overall score of one pass of a
 * looping test, or one of the secondary results below them.
 */
public enum ResultLevelType {
  OVERALL,
  TEST_OVERALL_SINGLE_PASS,
  TEST_SECONDARY
}

/*
 * Lists what a result measures, each tied to a ResultLevelType. Only DM_SCORE is OVERALL and none
 * is TEST_OVERALL_SINGLE_PASS. So a level search over result types, such as
 * ResultType.getSingleScore, finds an overall score only through DM_SCORE.
 */
package com.nornetec.arielle.model.types;

/**
 * What a result measures, whatever test it belongs to.
 */
public enum ResultBaseType {
  UNKNOWN(ResultLevelType.TEST_SECONDARY),
  DM_SCORE(ResultLevelType.OVERALL),
  GRAPHICS_SCORE(ResultLevelType.TEST_SECONDARY),
  PHYSICS_SCORE(ResultLevelType.TEST_SECONDARY),
  DEMO(ResultLevelType.TEST_SECONDARY),
  GT_1(ResultLevelType.TEST_SECONDARY),
  GT_2(ResultLevelType.TEST_SECONDARY),
  PHYSICS_TEST(ResultLevelType.TEST_SECONDARY),
  PHYSICS0_TEST(ResultLevelType.TEST_SECONDARY),
  PHYSICS1_TEST(ResultLevelType.TEST_SECONDARY),
  PHYSICS2_TEST(ResultLevelType.TEST_SECONDARY),
  STORAGE_THROUGHPUT(ResultLevelType.TEST_SECONDARY),
  STORAGE_DATABASE_THROUGHPUT(ResultLevelType.TEST_SECONDARY),
  DRAWCALLS_PER_SECOND(ResultLevelType.TEST_SECONDARY),
  DRAWCALLS_PER_FRAME(ResultLevelType.TEST_SECONDARY),
  FINAL_FPS(ResultLevelType.TEST_SECONDARY),
  BATTERY_CHARGE_AT_BEGIN(ResultLevelType.TEST_SECONDARY),
  BATTERY_CHARGE_AT_END(ResultLevelType.TEST_SECONDARY);

  /**
   * Fixed per constant; ResultType derives its score level from this instead of storing its own.
   */
  private final ResultLevelType resultLevelType;

  ResultBaseType(ResultLevelType resultLevelType) {
    this.resultLevelType = resultLevelType;
  }

  public ResultLevelType getResultLevelType() {
    return resultLevelType;
  }

  /**
   * The same as getResultLevelType.
   */
  public ResultLevelType getScoreLevel() {
    return resultLevelType;
  }
}

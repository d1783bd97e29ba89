/*
 * Describes one kind of result: its names, base type, value formatter, list order and the tests it
 * belongs to. Instances are held in TestDbImpl, and the static helpers go through TestDb to the
 * loaded snapshot. JSON reads and writes both use the Java constant name, so reading works only
 * after the families that define that name are loaded.
 */
package com.nornetec.arielle.model.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.internal.ResultValueFormatter;
import com.nornetec.arielle.model.types.internal.SimpleDecimalFormatter;
import com.nornetec.arielle.model.types.internal.Unit;

/**
 * A kind of result of one or more tests. Instances come from the test database, one for each
 * result type, so they are compared with ==. In JSON a result type is its Java constant name,
 * resolved through the loaded test database.
 */
public final class ResultType {

  /**
   * Stands for a result that no loaded test database knows. It belongs to no test.
   */
  public static final ResultType UNKNOWN = new ResultType("UNKNOWN", "Unknown", "Unknown", ResultBaseType.UNKNOWN,
      new SimpleDecimalFormatter(Unit.UNITLESS, 0), Integer.MAX_VALUE, ImmutableSet.<TestAndPresetType>of());

  /**
   * The key in TestDbImpl.resultTypes, the JSON form and the toString output.
   */
  private final String javaConstantName;
  private final String camelCaseName;
  private final String uiName;
  private final ResultBaseType resultBaseType;
  private final ResultValueFormatter formatter;
  private final int orderingPriority;
  /**
   * TestDbImpl.findResultTypesOfTest checks membership in this set to list a test's result types.
   */
  private final ImmutableSet<TestAndPresetType> tests;

  public ResultType(String javaConstantName, String camelCaseName, String uiName, ResultBaseType resultBaseType,
                    ResultValueFormatter formatter, int orderingPriority, ImmutableSet<TestAndPresetType> tests) {
    this.javaConstantName = javaConstantName;
    this.camelCaseName = camelCaseName;
    this.uiName = uiName;
    this.resultBaseType = resultBaseType;
    this.formatter = formatter;
    this.orderingPriority = orderingPriority;
    this.tests = tests;
  }

  /**
   * The result of the given level of the test of family and preset, e.g. its OVERALL score, or
   * UNKNOWN if it has none.
   *
   * @throws IllegalArgumentException if no loaded family has this test
   */
  public static ResultType getSingleScore(BenchmarkTestFamily family, Preset preset, ResultLevelType level) {
    // getTest throws for a test that is not loaded, before any scan. The scan then returns the
    // first result type in load order with the requested level. For example, OVERALL matches only
    // a DM_SCORE result, while TEST_OVERALL_SINGLE_PASS matches no ResultBaseType and gives
    // UNKNOWN.
    for (ResultType resultType : TestDb.getResultTypesOfTest(TestDb.getTest(family, preset))) {
      if (resultType.getScoreLevel() == level) {
        return resultType;
      }
    }
    return UNKNOWN;
  }

  /**
   * All result types of a test, in test database order.
   */
  public static ImmutableCollection<ResultType> getByTestAndPreset(TestAndPresetType test) {
    return TestDb.getResultTypesOfTest(test);
  }

  /**
   * Returns UNKNOWN for a name no loaded result type has.
   */
  public static ResultType getByCamelCaseName(String camelCaseName) {
    return TestDb.findResultTypeByCamelCaseName(camelCaseName);
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ResultType fromJavaConstantName(String javaConstantName) {
    // Unlike getByCamelCaseName, this throws IllegalArgumentException for a name that is not
    // loaded, so Jackson fails the read instead of yielding UNKNOWN.
    return TestDb.getResultTypeByJavaConstantName(javaConstantName);
  }

  @JsonValue
  public String getJavaConstantName() {
    return javaConstantName;
  }

  /**
   * The name in result files and workload result XML, e.g. IceStormGt1X.
   */
  public String getCamelCaseName() {
    return camelCaseName;
  }

  public String getUiName() {
    return uiName;
  }

  public ResultBaseType getResultBaseType() {
    return resultBaseType;
  }

  public ResultLevelType getScoreLevel() {
    // Derived from the base type on each call, so two result types with the same base type always
    // share a level.
    return resultBaseType.getResultLevelType();
  }

  public ResultValueFormatter getFormatter() {
    return formatter;
  }

  /**
   * Lower values are listed first.
   */
  public int getOrderingPriority() {
    return orderingPriority;
  }

  /**
   * The tests this result type belongs to.
   */
  public ImmutableSet<TestAndPresetType> getTests() {
    return tests;
  }

  /**
   * The families of the tests this result type belongs to.
   */
  public ImmutableSet<BenchmarkTestFamily> getBenchmarkTests() {
    // The set drops repeats in order of first appearance. For example, a result type of
    // ICE_STORM_PERFORMANCE and ICE_STORM_EXTREME gives just {ICE_STORM}.
    ImmutableSet.Builder<BenchmarkTestFamily> families = ImmutableSet.builder();
    for (TestAndPresetType test : tests) {
      families.add(test.getBenchmarkTestFamily());
    }
    return families.build();
  }

  /**
   * The preset of the first test this result type belongs to, DEFAULT if none.
   */
  public Preset getPreset() {
    // Takes the first test in the set's insertion order, so a result type shared by several
    // presets reports only one of them. UNKNOWN has no tests, so it gives DEFAULT.
    return tests.isEmpty() ? Preset.DEFAULT : tests.iterator().next().getPreset();
  }

  @Override
  public String toString() {
    return javaConstantName;
  }
}

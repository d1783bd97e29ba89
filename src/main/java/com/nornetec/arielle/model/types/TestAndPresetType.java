/*
 * Models a benchmark test as a family, a preset and a battery flag, plus two names derived from
 * family and preset. Jackson builds an instance in one of two ways. From an object with
 * benchmarkTestFamily, preset and battery properties it uses the public constructor. From a bare
 * string it uses fromJavaConstantName, which resolves the string through TestDb. It writes a test
 * back as that string. All static lookups delegate to TestDb, so their answers depend on what
 * TestDb holds; only UNKNOWN is built here directly, with fixed names.
 */
package com.nornetec.arielle.model.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.TestDb;

/**
 * A benchmark test: a family run with a preset. Instances come from the test database, one for
 * each test, so they are compared with ==. In JSON a test is its Java constant name, resolved
 * through the loaded test database.
 */
public final class TestAndPresetType {

  /**
   * Stands for a test that no loaded test database knows.
   */
  public static final TestAndPresetType UNKNOWN = new TestAndPresetType(BenchmarkTestFamily.UNKNOWN, Preset.DEFAULT,
      false, "UNKNOWN", "Unknown");

  private final BenchmarkTestFamily benchmarkTestFamily;
  private final Preset preset;
  private final boolean battery;
  private final String javaConstantName;
  private final String camelCaseName;

  /**
   * Builds a test as a test database family resource defines it. The names follow from family and
   * preset, e.g. ICE_STORM and EXTREME give ICE_STORM_EXTREME and IceStormX.
   */
  @JsonCreator
  public TestAndPresetType(@JsonProperty("benchmarkTestFamily") BenchmarkTestFamily benchmarkTestFamily,
                           @JsonProperty("preset") Preset preset,
                           @JsonProperty("battery") boolean battery) {
    // Both names are always derived here and never taken from input, so JSON cannot give a test
    // names that disagree with its family and preset.
    this(benchmarkTestFamily, preset, battery, benchmarkTestFamily.name() + "_" + preset.name(),
        benchmarkTestFamily.getCamelCaseName() + preset.getShortName());
  }

  /**
   * Takes the names verbatim so UNKNOWN can carry "UNKNOWN" and "Unknown" instead of names built
   * from its family and preset.
   */
  private TestAndPresetType(BenchmarkTestFamily benchmarkTestFamily, Preset preset, boolean battery,
                            String javaConstantName, String camelCaseName) {
    this.benchmarkTestFamily = benchmarkTestFamily;
    this.preset = preset;
    this.battery = battery;
    this.javaConstantName = javaConstantName;
    this.camelCaseName = camelCaseName;
  }

  /**
   * @throws IllegalArgumentException if no loaded family has this test
   */
  public static TestAndPresetType get(BenchmarkTestFamily family, Preset preset) {
    return TestDb.getTest(family, preset);
  }

  /**
   * Returns UNKNOWN for a name no loaded test has.
   */
  public static TestAndPresetType getByCamelCaseName(String camelCaseName) {
    return TestDb.findTestByCamelCaseName(camelCaseName);
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static TestAndPresetType fromJavaConstantName(String javaConstantName) {
    return TestDb.getTestByJavaConstantName(javaConstantName);
  }

  public BenchmarkTestFamily getBenchmarkTestFamily() {
    return benchmarkTestFamily;
  }

  public Preset getPreset() {
    return preset;
  }

  /**
   * The name of the test as a Java constant, e.g. ICE_STORM_PERFORMANCE.
   */
  @JsonValue
  public String getJavaConstantName() {
    return javaConstantName;
  }

  /**
   * The test name in result files, e.g. IceStormP; also the name automation passes as the test.
   */
  public String getCamelCaseName() {
    return camelCaseName;
  }

  /**
   * The family constant and the preset short name, e.g. ICE_STORM-X, as automation passes them.
   */
  public String getShortName() {
    // Unlike the camel-case name, this keeps the family constant as it is and joins it to the
    // preset short name with a hyphen instead of concatenating.
    return benchmarkTestFamily.name() + "-" + preset.getShortName();
  }

  public boolean isBattery() {
    return battery;
  }

  public ImmutableSet<Product> getProducts() {
    // Always exactly one product, the family's.
    return ImmutableSet.of(benchmarkTestFamily.getProduct());
  }

  @Override
  public String toString() {
    // Gives the same string as the JSON form, so logged and serialized tests read alike.
    return javaConstantName;
  }
}

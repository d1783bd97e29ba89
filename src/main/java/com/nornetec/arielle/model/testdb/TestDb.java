package com.nornetec.arielle.model.testdb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * The test database of the process: the tests and result types of the families loaded so far.
 * get* lookups throw IllegalArgumentException for what is not loaded, find* lookups return UNKNOWN.
 */
public final class TestDb {

  /**
   * Starts at TestDbLoader.EMPTY until the first load replaces it. It is volatile so readers on
   * other threads see each snapshot written under the load lock whole.
   */
  private static volatile TestDbImpl testDb = TestDbLoader.EMPTY;

  private TestDb() {
  }

  public static void load(BenchmarkTestFamily family) {
    load(ImmutableSet.of(family));
  }

  /**
   * Loads the families not loaded yet from their resources; loading a family again does nothing.
   */
  public static synchronized void load(Iterable<BenchmarkTestFamily> families) {
    // Copying into an ImmutableSet collapses duplicates before the loaded families are subtracted.
    // For example, with {ICE_STORM} loaded, the argument {ICE_STORM, PCMA_WORK, PCMA_WORK} leaves
    // {PCMA_WORK}. immutableCopy detaches the result from the live difference view, which would
    // change once testDb is replaced.
    ImmutableSet<BenchmarkTestFamily> newFamilies =
        Sets.difference(ImmutableSet.copyOf(families), testDb.loadedBenchmarkTestFamilies).immutableCopy();
    if (!newFamilies.isEmpty()) {
      // This runs inside the synchronized method, so two concurrent loads cannot both build on the
      // same old snapshot and have the later write drop the other's families.
      testDb = new TestDbLoader(testDb, newFamilies).getTestDbImpl();
    }
  }

  public static TestAndPresetType getTest(BenchmarkTestFamily family, Preset preset) {
    // Throws IllegalArgumentException with a message such as "ICE_STORM EXTREME is not in the
    // loaded test database" when the family is not loaded or has no test for that preset.
    return found(testDb.findTest(family, preset), family + " " + preset);
  }

  public static TestAndPresetType findTest(BenchmarkTestFamily family, Preset preset) {
    return orUnknown(testDb.findTest(family, preset), TestAndPresetType.UNKNOWN);
  }

  /**
   * The tests of a family in resource order; empty if it is not loaded.
   */
  public static ImmutableList<TestAndPresetType> getTestsByFamily(BenchmarkTestFamily family) {
    // Named get but never throws: a family that is not loaded gives an empty list.
    return testDb.findTestsByFamily(family);
  }

  public static TestAndPresetType getTestByJavaConstantName(String javaConstantName) {
    return found(testDb.tests.get(javaConstantName), javaConstantName);
  }

  public static TestAndPresetType getTestByCamelCaseName(String camelCaseName) {
    return found(testDb.findTestByCamelCaseName(camelCaseName), camelCaseName);
  }

  public static TestAndPresetType findTestByCamelCaseName(String camelCaseName) {
    return orUnknown(testDb.findTestByCamelCaseName(camelCaseName), TestAndPresetType.UNKNOWN);
  }

  /**
   * A test's XML export name is its camel-case name.
   */
  public static TestAndPresetType getTestByXmlExportName(String xmlExportName) {
    return getTestByCamelCaseName(xmlExportName);
  }

  public static TestAndPresetType findTestByShortName(String shortName) {
    return orUnknown(testDb.findTestByShortName(shortName), TestAndPresetType.UNKNOWN);
  }

  public static ResultType getResultTypeByCamelCaseName(String camelCaseName) {
    return found(testDb.findResultTypeByCamelCaseName(camelCaseName), camelCaseName);
  }

  public static ResultType findResultTypeByCamelCaseName(String camelCaseName) {
    return orUnknown(testDb.findResultTypeByCamelCaseName(camelCaseName), ResultType.UNKNOWN);
  }

  public static ResultType getResultTypeByJavaConstantName(String javaConstantName) {
    return found(testDb.resultTypes.get(javaConstantName), javaConstantName);
  }

  public static ResultType findResultTypeByJavaConstantName(String javaConstantName) {
    return orUnknown(testDb.resultTypes.get(javaConstantName), ResultType.UNKNOWN);
  }

  public static ResultType getResultTypeByTestAndBaseType(TestAndPresetType test, ResultBaseType baseType) {
    // Reads the snapshot once and returns the first of the test's result types, in load order,
    // whose base type equals baseType. A test with several result types of the same base type
    // yields only the earliest.
    ResultType resultType = resultTypeOfTest(test, baseType);
    if (resultType == null) {
      throw new IllegalArgumentException("No result type " + baseType + " of " + test + " loaded");
    }
    return resultType;
  }

  public static ResultType findResultTypeByTestAndBaseType(TestAndPresetType test, ResultBaseType baseType) {
    return orUnknown(resultTypeOfTest(test, baseType), ResultType.UNKNOWN);
  }

  private static ResultType resultTypeOfTest(TestAndPresetType test, ResultBaseType baseType) {
    for (ResultType resultType : testDb.findResultTypesOfTest(test)) {
      if (resultType.getResultBaseType() == baseType) {
        return resultType;
      }
    }
    return null;
  }

  /**
   * The result types of a test in resource order; empty for UNKNOWN.
   */
  public static ImmutableList<ResultType> getResultTypesOfTest(TestAndPresetType test) {
    return testDb.findResultTypesOfTest(test);
  }

  private static <T> T found(T value, String name) {
    // Guava fills %s with name, so the message says what was looked up.
    Preconditions.checkArgument(value != null, "%s is not in the loaded test database", name);
    return value;
  }

  private static <T> T orUnknown(T value, T unknown) {
    // Only null counts as missing; each caller passes the UNKNOWN constant of the right type.
    return value != null ? value : unknown;
  }
}

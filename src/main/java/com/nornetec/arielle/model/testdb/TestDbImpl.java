/*
 * Holds one immutable snapshot of the test database and answers lookups by linear scans over its
 * two maps. TestDb reads the package-private fields directly and turns each null answer into an
 * exception or UNKNOWN. Every find method walks values() in insertion order and stops at the first
 * match. So where two entries share a name, or a family and preset, the one loaded earlier wins.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * One loaded state of the test database: the tests and result types of the loaded families, by
 * Java constant name, in load order. Immutable; a load builds a new one.
 */
public final class TestDbImpl {

  /**
   * The families already folded into this snapshot; TestDb.load subtracts these so it skips
   * families that are already loaded.
   */
  final ImmutableSet<BenchmarkTestFamily> loadedBenchmarkTestFamilies;
  final ImmutableSet<String> loadedResultTypesResources;
  /**
   * Keyed by Java constant name. ImmutableMap iterates in insertion order, and the scans below
   * report that order as load order.
   */
  final ImmutableMap<String, TestAndPresetType> tests;
  final ImmutableMap<String, ResultType> resultTypes;

  TestDbImpl(ImmutableSet<BenchmarkTestFamily> loadedBenchmarkTestFamilies,
             ImmutableSet<String> loadedResultTypesResources, ImmutableMap<String, TestAndPresetType> tests,
             ImmutableMap<String, ResultType> resultTypes) {
    this.loadedBenchmarkTestFamilies = loadedBenchmarkTestFamilies;
    this.loadedResultTypesResources = loadedResultTypesResources;
    this.tests = tests;
    this.resultTypes = resultTypes;
  }

  TestAndPresetType findTest(BenchmarkTestFamily family, Preset preset) {
    for (TestAndPresetType test : tests.values()) {
      // Both values are enum constants, so == gives an exact match.
      if (test.getBenchmarkTestFamily() == family && test.getPreset() == preset) {
        return test;
      }
    }
    return null;
  }

  /**
   * Collects every match instead of stopping at the first; an unknown family yields an empty list,
   * never null.
   */
  ImmutableList<TestAndPresetType> findTestsByFamily(BenchmarkTestFamily family) {
    ImmutableList.Builder<TestAndPresetType> found = ImmutableList.builder();
    for (TestAndPresetType test : tests.values()) {
      if (test.getBenchmarkTestFamily() == family) {
        found.add(test);
      }
    }
    return found.build();
  }

  TestAndPresetType findTestByCamelCaseName(String camelCaseName) {
    for (TestAndPresetType test : tests.values()) {
      if (test.getCamelCaseName().equals(camelCaseName)) {
        return test;
      }
    }
    return null;
  }

  TestAndPresetType findTestByShortName(String shortName) {
    for (TestAndPresetType test : tests.values()) {
      if (test.getShortName().equals(shortName)) {
        return test;
      }
    }
    return null;
  }

  ResultType findResultTypeByCamelCaseName(String camelCaseName) {
    for (ResultType resultType : resultTypes.values()) {
      if (resultType.getCamelCaseName().equals(camelCaseName)) {
        return resultType;
      }
    }
    return null;
  }

  /**
   * Checks membership in each result type's own tests set, so the cost grows with the number of
   * result types. ResultType.UNKNOWN is not in this map, so it never appears in the result.
   */
  ImmutableList<ResultType> findResultTypesOfTest(TestAndPresetType test) {
    ImmutableList.Builder<ResultType> found = ImmutableList.builder();
    for (ResultType resultType : resultTypes.values()) {
      if (resultType.getTests().contains(test)) {
        found.add(resultType);
      }
    }
    return found.build();
  }
}

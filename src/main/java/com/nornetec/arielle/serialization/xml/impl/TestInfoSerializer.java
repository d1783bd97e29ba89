/*
 * Builds the two detached children of test_info from the run's tests and selected workload sets,
 * and the caller attaches them. Its package-visible name constants are also used by
 * TestInfoDeserializer, so writing and reading share one spelling.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the children of benchmark/test_info: benchmark_tests/benchmark_test with attributes name
 * (the test's camel-case name), version and test_run_type, and workload_sets/workload_set with
 * attribute name.
 */
public final class TestInfoSerializer {

  /**
   * Shared with TestInfoDeserializer: changing a value changes both writing and reading, so
   * documents written before the change no longer read.
   */
  static final String BENCHMARK_TESTS = "benchmark_tests";
  static final String BENCHMARK_TEST = "benchmark_test";
  static final String WORKLOAD_SETS = "workload_sets";
  static final String WORKLOAD_SET = "workload_set";
  static final String ATTRIBUTE_NAME = "name";
  static final String ATTRIBUTE_VERSION = "version";
  static final String ATTRIBUTE_TEST_RUN_TYPE = "test_run_type";

  private TestInfoSerializer() {
  }

  public static Element serializeBenchmarkTestInfoItems(Document document, List<BenchmarkTestInfoItem> items) {
    Element benchmarkTests = document.createElement(BENCHMARK_TESTS);
    for (BenchmarkTestInfoItem item : items) {
      Element benchmarkTest = document.createElement(BENCHMARK_TEST);
      benchmarkTest.setAttribute(ATTRIBUTE_NAME, item.getTestAndPresetType().getCamelCaseName());
      benchmarkTest.setAttribute(ATTRIBUTE_VERSION, item.getBenchmarkTestVersion().getVersion().getVersionString());
      // The enum constant name, read back with TestRunType.valueOf, so each item needs a non-null
      // run type.
      benchmarkTest.setAttribute(ATTRIBUTE_TEST_RUN_TYPE, item.getTestRunType().name());
      benchmarkTests.appendChild(benchmarkTest);
    }
    return benchmarkTests;
  }

  public static Element serializeWorkloadSetTypes(Document document, ImmutableSet<WorkloadSetType> workloadSetTypes) {
    Element workloadSets = document.createElement(WORKLOAD_SETS);
    // Written in the set's iteration order, which for an ImmutableSet is the order in which its
    // types were added.
    for (WorkloadSetType workloadSetType : workloadSetTypes) {
      Element workloadSet = document.createElement(WORKLOAD_SET);
      workloadSet.setAttribute(ATTRIBUTE_NAME, workloadSetType.getName());
      workloadSets.appendChild(workloadSet);
    }
    return workloadSets;
  }
}

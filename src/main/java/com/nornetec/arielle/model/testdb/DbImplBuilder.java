/*
 * Accumulates test and result type definitions on top of an optional earlier TestDbImpl, then
 * freezes them with build. Result types take their test set from the group key that is current
 * when add runs, so setTestDbResultTypeGroupKey must come first. Both maps are keyed by Java
 * constant name and reject duplicates, including names carried over from the base.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.json.TestDbResultType;
import com.nornetec.arielle.model.testdb.json.TestDbResultTypeGroupKey;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.internal.SimpleDecimalFormatter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects one load of the test database on top of an earlier one. Without an earlier one it
 * starts with UNKNOWN test and result type only.
 */
public final class DbImplBuilder {

  /**
   * Linked collections keep insertion order, which build carries into the immutable copies.
   */
  private final Set<BenchmarkTestFamily> loadedFamilies = new LinkedHashSet<>();
  private final Set<String> loadedResultTypesResources = new LinkedHashSet<>();
  private final Map<String, TestAndPresetType> tests = new LinkedHashMap<>();
  private final Map<String, ResultType> resultTypes = new LinkedHashMap<>();
  private TestDbResultTypeGroupKey groupKey;

  DbImplBuilder(TestDbImpl base) {
    if (base == null) {
      // Because the UNKNOWN entries are seeded, a later definition using either name fails as a
      // duplicate.
      tests.put(TestAndPresetType.UNKNOWN.getJavaConstantName(), TestAndPresetType.UNKNOWN);
      resultTypes.put(ResultType.UNKNOWN.getJavaConstantName(), ResultType.UNKNOWN);
    } else {
      // Base entries are copied into this builder's own collections, so loading more does not
      // change the base TestDbImpl.
      loadedFamilies.addAll(base.loadedBenchmarkTestFamilies);
      loadedResultTypesResources.addAll(base.loadedResultTypesResources);
      tests.putAll(base.tests);
      resultTypes.putAll(base.resultTypes);
    }
  }

  /**
   * A test added so far, or null; result type resources refer to tests this way.
   */
  public TestAndPresetType getTestByJavaConstantName(String javaConstantName) {
    return tests.get(javaConstantName);
  }

  /**
   * @throws IllegalArgumentException if a test of the same name is there already
   */
  void addTestAndPresetType(TestAndPresetType test) {
    Preconditions.checkArgument(!tests.containsKey(test.getJavaConstantName()), "Test %s defined twice", test);
    tests.put(test.getJavaConstantName(), test);
  }

  void markTestFamilyLoaded(BenchmarkTestFamily family) {
    loadedFamilies.add(family);
  }

  /**
   * The tests the result types added next belong to; null when no group is being read.
   */
  void setTestDbResultTypeGroupKey(TestDbResultTypeGroupKey groupKey) {
    this.groupKey = groupKey;
  }

  /**
   * @throws IllegalArgumentException if a result type of the same name is there already
   * @throws IllegalStateException outside a group
   */
  void add(String javaConstantName, TestDbResultType definition) {
    // The state check comes first, so a type outside a group fails with IllegalStateException even
    // if its name is also a duplicate.
    Preconditions.checkState(groupKey != null, "Result type %s outside a group", javaConstantName);
    Preconditions.checkArgument(!resultTypes.containsKey(javaConstantName), "Result type %s defined twice",
        javaConstantName);
    // Unit and decimals are bundled into a SimpleDecimalFormatter, and the group's tests are
    // copied, so later group changes don't alter this type.
    resultTypes.put(javaConstantName, new ResultType(javaConstantName, definition.getCamelCaseName(),
        definition.getUiName(), definition.getResultBaseType(),
        new SimpleDecimalFormatter(definition.getUnit(), definition.getDecimals()), definition.getOrderingPriority(),
        ImmutableSet.copyOf(groupKey.getTestAndPresetTypes())));
  }

  void markLoadedResultTypesResource(String resourceName) {
    loadedResultTypesResources.add(resourceName);
  }

  TestDbImpl build() {
    // Each build takes immutable copies, so the builder can keep collecting without affecting a
    // TestDbImpl that was already built.
    return new TestDbImpl(ImmutableSet.copyOf(loadedFamilies), ImmutableSet.copyOf(loadedResultTypesResources),
        ImmutableMap.copyOf(tests), ImmutableMap.copyOf(resultTypes));
  }
}

/*
 * Builds a TestDbImpl by reading one JSON resource per requested benchmark test family and adding
 * its test and preset types to a builder seeded with an optional base database. While families
 * load, the result-type resource names they list are collected; only after every family is done is
 * each named result-type file read and added, group by group. The builder and the collected name
 * set are state shared by these steps, and getTestDbImpl drives the whole sequence before
 * building. Any read, parse or add failure is rethrown as a RuntimeException that names the
 * resource.
 */
package com.nornetec.arielle.model.testdb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.testdb.json.TestDbBmTestFamily;
import com.nornetec.arielle.model.testdb.json.TestDbJsonUtil;
import com.nornetec.arielle.model.testdb.json.TestDbResultType;
import com.nornetec.arielle.model.testdb.json.TestDbResultTypeGroup;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.ResourceUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;

import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class available for loading data from TestDB resource files.
 *
 * Loads data from resource files under {@value #TESTDB_RESOURCE_ROOT_DEFAULT}{@value #TESTDB_BENCHMARK_TEST_FAMILIES_ROOT_DEFAULT}
 * and {@value #TESTDB_RESOURCE_ROOT_DEFAULT}{@value #TESTDB_RESULT_TYPES_ROOT_DEFAULT} using a {@link TestDbImpl} loaded in
 * previous loads as a base.
 */
public final class TestDbLoader {

  /**
   * Roots are joined by concatenation, so family files live under "/testdb/bmtestfamilies/" and
   * result-type files under "/testdb/resulttypes/"; each part keeps its trailing slash for that
   * reason.
   */
  static final String TESTDB_RESOURCE_ROOT_DEFAULT               = "/testdb/";
  static final String TESTDB_BENCHMARK_TEST_FAMILIES_ROOT_DEFAULT = "bmtestfamilies/";
  static final String TESTDB_RESULT_TYPES_ROOT_DEFAULT           = "resulttypes/";

  private static final Logger log = LoggerFactory.getLogger(TestDbLoader.class);

  /**
   * The anonymous subclass keeps the generic list type at runtime, so Jackson can deserialize a
   * JSON array straight into an immutable list of groups.
   */
  private static final TypeReference<ImmutableList<TestDbResultTypeGroup>> RESULT_TYPE_GROUP_TYPE_REF = new TypeReference<ImmutableList<TestDbResultTypeGroup>>() { };

  /**
   * An empty {@link TestDbImpl}.
   */
  public static final TestDbImpl EMPTY = new TestDbLoader(null, ImmutableSet.<BenchmarkTestFamily>of()).getTestDbImpl();

  /**
   * Result-type base names gathered from all families; a name listed by several families is kept
   * once, and names are iterated in sorted string order.
   */
  private final TreeSet<String> resultTypeResourcesToLoad = new TreeSet<>();
  private final String testdbResourcesRoot;
  private final String testDbBenchmarkTestFamiliesRoot;
  private final String testDbResultTypesRoot;
  private final DbImplBuilder builder;
  private final ImmutableSet<BenchmarkTestFamily> newFamilies;
  private final ObjectMapper resultTypeMapper;

  /**
   * Class to load TestDb data from resource files.
   *
   * The root of the resource tree is {@value #TESTDB_RESOURCE_ROOT_DEFAULT}.
   *
   * @param baseTestDb - Old {@link TestDbImpl} used as base for the new one, may be null.
   * @param newFamilies - Set of benchmark test families to load.
   */
  public TestDbLoader(TestDbImpl baseTestDb, ImmutableSet<BenchmarkTestFamily> newFamilies) {

    // A null base, as used by EMPTY, skips the collision check entirely.
    if (baseTestDb != null) {
      // Check that we are not loading something that has been loaded previously

      Sets.SetView<BenchmarkTestFamily> collisions = Sets.intersection(baseTestDb.loadedBenchmarkTestFamilies, newFamilies);
      // If any requested family is already recorded as loaded in the base, construction fails with
      // IllegalArgumentException listing the overlapping families.
      Preconditions.checkArgument(collisions.size() == 0, "Set of data to be loaded contains some items that are already loaded: %s", collisions);
    }

    this.testdbResourcesRoot = TESTDB_RESOURCE_ROOT_DEFAULT;
    this.testDbBenchmarkTestFamiliesRoot = testdbResourcesRoot + TESTDB_BENCHMARK_TEST_FAMILIES_ROOT_DEFAULT;
    this.testDbResultTypesRoot = testdbResourcesRoot + TESTDB_RESULT_TYPES_ROOT_DEFAULT;

    this.builder = new DbImplBuilder(baseTestDb);
    this.newFamilies = newFamilies;
    // The mapper is obtained from the builder, so the builder must be assigned first.
    resultTypeMapper = TestDbJsonUtil.getResultTypeMapper(builder);
  }

  /**
   * Loads all requested families and their result types into the builder, then builds; with no
   * families and a null base this yields the EMPTY database.
   */
  public TestDbImpl getTestDbImpl() {
    loadFamilies();
    return builder.build();
  }

  private void loadFamilies() {
    for (BenchmarkTestFamily family : newFamilies) {
      TestDbBmTestFamily familyData = readFamilyDataFromResource(family);
      // The resource path is recomputed here only so errors can name the file.
      loadFamilyData(familyData, getFamilyDataResourcePath(family));
      // A family is marked loaded only after all its types were added without an exception.
      builder.markTestFamilyLoaded(family);
    }
    // Runs after the loop so result-type names from every family are already collected.
    loadResultTypesResources();
  }

  private TestDbBmTestFamily readFamilyDataFromResource(BenchmarkTestFamily family) {
    TestDbBmTestFamily familyData;

    try {
      final ByteSource byteSource = getFamilyDataByteSource(family);
      familyData = getFamilyDataFromResource(byteSource, getFamilyDataResourcePath(family));
    } catch (Exception e) {
      throw new RuntimeException("Error reading family " + family, e);
    }

    return familyData;
  }


  void loadFamilyData(TestDbBmTestFamily familyData, String resourceId) {
    // A null parse result or a missing testAndPresetTypes list is rejected before any type is
    // added.
    if (familyData == null || familyData.getTestAndPresetTypes() == null) {
      throw new RuntimeException("Family data " + resourceId + " broken. Is testAndPresetTypes map missing from JSON?");
    }
    for (TestAndPresetType testAndPresetType : familyData.getTestAndPresetTypes()) {
      try {
        // Add the test and preset type to TestDb

        builder.addTestAndPresetType(testAndPresetType);
      } catch (Exception e) {
        // The first failing type aborts the load; types added before it stay in the builder.
        throw new RuntimeException("Error reading resource " + resourceId + " and " + testAndPresetType, e);
      }
    }
    resultTypeResourcesToLoad.addAll(familyData.getResultTypesResources());
  }

  private void loadResultTypesResources() {
    for (String jsonFileBaseName : resultTypeResourcesToLoad) {
      for (TestDbResultTypeGroup resultTypeGroup : getResultTypeDataFromResource(jsonFileBaseName)) {
        // An empty list only warns; the group's result types are still added.
        if (resultTypeGroup.getResultTypeGroupKey().getTestAndPresetTypes().isEmpty()) {
          log.warn("No test and preset types defined for results in " + jsonFileBaseName);
        }
        // The builder holds this group key while the entries below are added; resetting it to null
        // afterwards keeps it from applying to later adds.
        builder.setTestDbResultTypeGroupKey(resultTypeGroup.getResultTypeGroupKey());
        for (Map.Entry<String, TestDbResultType> javaNameAndResultType : resultTypeGroup.getResultTypesByJavaConstantName().entrySet()) {
          builder.add(javaNameAndResultType.getKey(), javaNameAndResultType.getValue());
        }
        builder.setTestDbResultTypeGroupKey(null);
      }
      // The file is marked loaded only after all of its groups were added.
      builder.markLoadedResultTypesResource(jsonFileBaseName);
    }
  }

  /**
   * Get a group of {@link TestDbResultTypeGroup result types} from the given bytesource.
   * @param byteSource
   * @return a {@link ImmutableList} of {@link TestDbResultTypeGroup result types}
   */
  public ImmutableList<TestDbResultTypeGroup> deserializeResultTypes(ByteSource byteSource) {
  	return JsonUtil.deserialize(resultTypeMapper, RESULT_TYPE_GROUP_TYPE_REF, byteSource);
  }

  /**
   *
   * @param jsonFileBaseName
   * @return a {@link ImmutableList} of {@link TestDbResultTypeGroup result types}
   */
  private ImmutableList<TestDbResultTypeGroup> getResultTypeDataFromResource(
      String jsonFileBaseName) {

    verifyResourceSyntax(jsonFileBaseName);

    // For example, base name "X1" resolves to "/testdb/resulttypes/X1.json".
    final String resourcePath = testDbResultTypesRoot + jsonFileBaseName + ".json";
    log.debug("Loading result types from " + resourcePath);

    try {
      return deserializeResultTypes(ResourceUtil.getByteSource(resourcePath));

    } catch (Exception e) {
      throw new RuntimeException(
          "Error reading ResultType data from TestDb resource file: " + resourcePath, e);
    }
  }

  TestDbBmTestFamily getFamilyDataFromResource(ByteSource byteSource, String resourceId) {

    try {
      return TestDbJsonUtil.deserializeTestFamily(byteSource);
    } catch (Exception e) {
      throw new RuntimeException("Error reading TestType data from TestDb resource file: " + resourceId, e);
    }
  }

  ByteSource getFamilyDataByteSource(BenchmarkTestFamily family) {
    final String resourcePath = getFamilyDataResourcePath(family);
    log.debug("Loading test types from " + resourcePath);
    return ResourceUtil.getByteSource(resourcePath);
  }

  private String getFamilyDataResourcePath(BenchmarkTestFamily family) {
    // The family's camel-case name becomes the file name, e.g. "Ab" gives
    // "/testdb/bmtestfamilies/Ab.json".
    final String jsonFileBaseName = family.getCamelCaseName();

    verifyResourceSyntax(jsonFileBaseName);

    return testDbBenchmarkTestFamiliesRoot + jsonFileBaseName + ".json";
  }

  /**
   * A name that fails the first-character test raises IllegalStateException; an empty name fails
   * earlier in charAt.
   */
  private void verifyResourceSyntax(String jsonFileBaseName) {
    // Make sure the JSON name starts with an upper case letter or a digit.
    Preconditions.checkState(Character.isUpperCase(jsonFileBaseName.charAt(0)) || Character.isDigit(jsonFileBaseName.charAt(0)), "Resource name must start with upper case letter or number, not: " + jsonFileBaseName);
  }
}

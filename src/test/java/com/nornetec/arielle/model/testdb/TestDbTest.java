/*
 * Exercises the static test database. It loads test families and finds the same test and result
 * type objects by each kind of name. It gets UNKNOWN constants or exceptions for names it does not
 * know, and rejects a loader whose base already holds a family. It also checks every workload set
 * of the loaded families against the tests and writes run-state types to JSON and back. The
 * database is static, so each test loads the families it uses itself and works whichever test runs
 * first. A repeated TestDb.load of a family does not throw here.
 */
package com.nornetec.arielle.model.testdb;

import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FARANDOLE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ICE_STORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;

import org.junit.Test;

public class TestDbTest {

  @Test
  public void loadsTheProductFamiliesAndAnswersLookups() {
    TestDb.load(BenchmarkTestFamily.getByProduct(Product.DM_ANDROID));
    // ICE_STORM is loaded explicitly as well, so the lookups below do not depend on which families
    // the product lists.
    TestDb.load(ICE_STORM);

    // assertSame, not assertEquals: every lookup route, including the AllTestAndPresetTypes
    // constant, must return the one instance the database holds, so tests can be compared with ==.
    TestAndPresetType extreme = TestDb.getTestByJavaConstantName("ICE_STORM_EXTREME");
    assertSame(extreme, TestDb.getTest(ICE_STORM, Preset.EXTREME));
    assertSame(extreme, TestDb.getTestByXmlExportName("IceStormX"));
    assertSame(extreme, TestDb.findTestByShortName("ICE_STORM-X"));
    assertSame(extreme, AllTestAndPresetTypes.ICE_STORM_EXTREME);
    // The family's tests come back in this fixed order, ending with CUSTOM; presetsOf keeps
    // iteration order, so the order itself is checked.
    assertEquals(ImmutableList.of(Preset.PERFORMANCE, Preset.EXTREME, Preset.UNLIMITED, Preset.CUSTOM),
        presetsOf(TestDb.getTestsByFamily(ICE_STORM)));

    // The overall Extreme score found by constant name must be the same instance as the single
    // score for family, preset and the OVERALL level.
    ResultType score = TestDb.getResultTypeByJavaConstantName("ICE_STORM_SCORE_EXTREME");
    assertSame(score, ResultType.getSingleScore(ICE_STORM, Preset.EXTREME, ResultLevelType.OVERALL));
    // A camel-case name and a test plus base type must reach the same graphics score instance.
    assertSame(TestDb.getResultTypeByCamelCaseName("IceStormGraphicsScoreX"),
        TestDb.getResultTypeByTestAndBaseType(extreme, ResultBaseType.GRAPHICS_SCORE));
    // All result types of the Extreme test, in order: overall, graphics and physics scores, the
    // four workload results, then two battery charge types with no preset suffix. The next line
    // checks that the battery types belong to ICE_STORM as a whole.
    assertEquals(ImmutableList.of("ICE_STORM_SCORE_EXTREME", "ICE_STORM_GRAPHICS_SCORE_EXTREME",
        "ICE_STORM_PHYSICS_SCORE_EXTREME", "ICE_STORM_GT1_EXTREME", "ICE_STORM_GT2_EXTREME", "ICE_STORM_PHYSICS_EXTREME",
        "ICE_STORM_DEMO_EXTREME", "ICE_STORM_BATTERY_CHARGE_AT_BEGIN", "ICE_STORM_BATTERY_CHARGE_AT_END"),
        namesOf(ResultType.getByTestAndPreset(extreme)));
    assertEquals(ImmutableSet.of(ICE_STORM), AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_END.getBenchmarkTests());

    // A Farandole custom result: its first test is FARANDOLE's CUSTOM test, and its formatter
    // gives 12345 for 12345.4, with no fraction and no unit suffix.
    ResultType drawCalls = TestDb.getResultTypeByCamelCaseName("FarandoleVulkanDrawcallsPerSecondCustom");
    assertSame(TestDb.getTest(FARANDOLE, Preset.CUSTOM), drawCalls.getTests().iterator().next());
    assertEquals("12345", drawCalls.getFormatter().formatForUiWithoutSuffixUnit(12345.4));
  }

  @Test
  public void unknownNamesGiveUnknownOrFail() {
    // Unknown names do not throw. Short-name lookups give the UnknownTestAndPresetType constant
    // and result lookups give ResultType.UNKNOWN. The constant name UNKNOWN itself resolves to
    // TestAndPresetType.UNKNOWN.
    TestDb.load(ICE_STORM);
    assertSame(UnknownTestAndPresetType.UNKNOWN, TestDb.findTestByShortName("ICE_STORM-Q"));
    assertSame(ResultType.UNKNOWN, TestDb.findResultTypeByJavaConstantName("NO_SUCH_RESULT"));
    assertSame(ResultType.UNKNOWN, ResultType.getByCamelCaseName("NoSuchResult"));
    assertSame(TestAndPresetType.UNKNOWN, TestDb.getTestByJavaConstantName("UNKNOWN"));
    // getTest on CLOUD_GATE must throw IllegalArgumentException naming the family, not return a
    // placeholder.
    try {
      TestDb.getTest(BenchmarkTestFamily.CLOUD_GATE, Preset.PERFORMANCE);
      fail("a test of a family that has no resource was found");
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().contains("CLOUD_GATE"));
    }
  }

  @Test
  public void loaderRejectsFamiliesItsBaseHolds() {
    // A loader with a null base builds a database of FARANDOLE only. A second loader on that base
    // asking for ICE_STORM and FARANDOLE must fail in its constructor, with a message naming
    // FARANDOLE.
    TestDbImpl base = new TestDbLoader(null, ImmutableSet.of(FARANDOLE)).getTestDbImpl();
    try {
      new TestDbLoader(base, ImmutableSet.of(ICE_STORM, FARANDOLE));
      fail("a family was loaded twice");
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().contains("FARANDOLE"));
    }
  }

  /**
   * Every workload set of the app's tests is found by its name and belongs to a loaded test; its
   * one workload has the same constant and name.
   */
  @Test
  public void workloadSetsResolveToLoadedTests() {
    // Loads the product families and the PCMA families, and builds the same union so the loop can
    // skip sets whose family was not loaded.
    TestDb.load(BenchmarkTestFamily.getByProduct(Product.DM_ANDROID));
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    ImmutableSet<BenchmarkTestFamily> loaded = ImmutableSet.<BenchmarkTestFamily>builder()
        .addAll(BenchmarkTestFamily.getByProduct(Product.DM_ANDROID)).addAll(BenchmarkTestFamily.PCMA_TESTS).build();
    int sets = 0;
    // For each loaded set, three things must hold: its family and preset give a test with that
    // preset, and its name maps back to the same constant. A WorkloadType of the same constant
    // name must also carry the same name; WorkloadType.valueOf throws IllegalArgumentException
    // when that constant is missing, which fails the test.
    for (WorkloadSetTypeEnum set : WorkloadSetTypeEnum.values()) {
      if (loaded.contains(set.getBenchmarkTestFamily())) {
        assertSame(set.getPreset(), TestDb.getTest(set.getBenchmarkTestFamily(), set.getPreset()).getPreset());
        assertSame(set, WorkloadSetTypeUtil.getByName(set.getName()));
        assertEquals(set.getName(), WorkloadType.valueOf(set.name()).getName());
        sets++;
      }
    }
    // The count of sets in the loaded families is 63; adding or removing a set or family of these
    // products changes it.
    assertEquals(63, sets);
    // An unknown set name gives WorkloadSetTypeEnum.UNKNOWN rather than an exception.
    assertSame(WorkloadSetTypeEnum.UNKNOWN, WorkloadSetTypeUtil.getByName("IceStormGt1Q"));
  }

  @Test
  public void runStateTypesRoundTripThroughJson() {
    // Builds a run of Ice Storm Custom with one overall score at pass -1 and a CANCEL error, then
    // copies into a StoredResult what a stored result keeps from it.
    TestDb.load(ICE_STORM);
    TestAndPresetType custom = TestDb.getTest(ICE_STORM, Preset.CUSTOM);
    BenchmarkRunState state = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.3"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(custom, new Version("1.2")), TestRunType.EXPLICIT));
    state.addResult(new BenchmarkResult(-1, ResultType.getSingleScore(ICE_STORM, Preset.CUSTOM, ResultLevelType.OVERALL), 1234));
    state.addRunError(new BenchmarkRunError(Status.CANCEL, "back pressed"));

    StoredResult stored = new StoredResult();
    BenchmarkTestInfoItem item = state.findFirstExplicitBenchmarkTestInfoitem();
    stored.test = item.getTestAndPresetType();
    stored.version = item.getBenchmarkTestVersion().getVersion();
    stored.preset = stored.test.getPreset();
    stored.resultTypes = ImmutableList.of(state.getResults().get(0).getResultType());
    String json = JsonUtil.serialize(stored);
    // The test is written by its constant name and the version as the string 1.2; the JSON is the
    // failure message so a mismatch shows it.
    assertTrue(json, json.contains("\"ICE_STORM_CUSTOM\"") && json.contains("\"1.2\""));

    StoredResult back = JsonUtil.deserialize(json, StoredResult.class);
    // Reading back must give the very test instance from the database, an equal version and the
    // CUSTOM preset.
    assertSame(custom, back.test);
    assertEquals(new Version("1.2"), back.version);
    assertSame(Preset.CUSTOM, back.preset);
    assertEquals(state.getResults().get(0).getResultType(), back.resultTypes.get(0));

    // The single CANCEL error becomes an ErrorMessage through ErrorUtil and survives a JSON round
    // trip; its message is CANCEL_DESC, not the back pressed text given with the error.
    ErrorUtil.ErrorMessage message = JsonUtil.deserialize(JsonUtil.serialize(ErrorUtil.getErrorMessage(state.findSingleError())),
        ErrorUtil.ErrorMessage.class);
    assertEquals("CANCEL_DESC", message.getMessage());
  }

  /**
   * What a stored result keeps of its run, as the app writes it with the common mapper.
   */
  public static class StoredResult {
    public TestAndPresetType test;
    public Version version;
    public Preset preset;
    /**
     * Held as a Guava ImmutableList, which the JSON read must rebuild, as the check on its first
     * element shows.
     */
    public ImmutableList<ResultType> resultTypes;
  }

  /**
   * Collects each test's preset in iteration order, so an assertion on the list also checks the
   * order.
   */
  private static ImmutableList<Preset> presetsOf(Iterable<TestAndPresetType> tests) {
    ImmutableList.Builder<Preset> presets = ImmutableList.builder();
    for (TestAndPresetType test : tests) {
      presets.add(test.getPreset());
    }
    return presets.build();
  }

  /**
   * Same as presetsOf, for result types by Java constant name.
   */
  private static ImmutableList<String> namesOf(Iterable<ResultType> types) {
    ImmutableList.Builder<String> names = ImmutableList.builder();
    for (ResultType type : types) {
      names.add(type.getJavaConstantName());
    }
    return names.build();
  }
}

/*
 * Rewrites a result document by turning the test_versions list under benchmark/application_info
 * into a test_info section and then removing test_versions. handleQuirk parses the versions. For
 * DM and DM_ANDROID it builds items through convertToBenchmarkTestInfoItems and the shared
 * serializer; for other products addBenchmarkTests writes benchmark_test elements directly. On
 * that direct path, the user settings in the application_info info entries fix the run mode,
 * compute mode and explicitly chosen test, and the results list supplies the implicitly run tests.
 * All of these become names of the form family camel name, optional "Battery", then preset short
 * name, so they can be matched by plain string equality.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This QuirkPlugin converts benchmark/application_info/test_versions to benchmark/test_info
 * /benchmark_tests/benchmark_test.
 */
@QuirkConfig({Product.DM_ANDROID, Product.PCMARK_8, Product.DM})
public class TestInfoQuirkPlugin extends AbstractTestInfoQuirkPlugin {

  private static final Logger log = LoggerFactory.getLogger(TestInfoQuirkPlugin.class);

  // Names and values looked up in the application_info info entries; a test setting is a name
  // starting with USERSETTING_TEST_PREFIX, and names with the longer partial prefix are not
  // counted as test settings.
  private static final String USERSETTING_RUN_MODE = "usersetting_run_mode";
  private static final String RUN_MODE_BENCHMARK = "benchmark";
  private static final String RUN_MODE_BATTERY = "battery_life";
  private static final String VALUE_ON = "1";
  private static final String VALUE_OFF = "0";
  private static final String USERSETTING_COMPUTE_MODE = "usersetting_compute_mode";
  private static final String COMPUTE_MODE_CONVENTIONAL = "conventional";
  private static final String COMPUTE_MODE_CUSTOM = "custom";
  private static final String USERSETTING_TEST_PREFIX = "usersetting_test_";
  private static final String USERSETTING_PARTIAL_TEST_PREFIX = "usersetting_test_partial_";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String STATUS_NOT_AVAILABLE = "N/A";
  // Inserted between the family camel name and the preset or compute-mode suffix to form a battery
  // variant, so every name builder here must append it in that same position for the names to
  // compare equal.
  private static final String TEST_NAME_PREFIX_BATTERY = "Battery";

  // Values written to the test_run_type attribute of each generated benchmark_test element.
  private static final String TEST_RUN_TYPE_EXPLICIT = "EXPLICIT";
  private static final String TEST_RUN_TYPE_IMPLICIT = "IMPLICIT";
  private static final String TEST_RUN_TYPE_NONE = "NONE";

  @Override
  public void handleQuirk(Document xmlDoc, Product product) {
    // A document whose root is not benchmark is left untouched; only a full benchmark document
    // gets test_info.
    if (!XmlUtil.isRootElement(xmlDoc,
        "benchmark")) {
      log.debug("XML Quirk: <{}>, not full xml, test info node not required",
          "test_versions");
    } else {

      log.debug("XML Quirk: <{}>", "test_versions");

      Element benchmarkNode = XmlUtil.getRootElement(xmlDoc,
          "benchmark");
      Element appInfoNode = XmlUtil.findSingleChildElement(benchmarkNode,
          "application_info");

      // A missing application_info or test_versions element falls through to the "Did nothing" log
      // with no change to the document.
      if (appInfoNode != null) {
        Element testVersionsNode = XmlUtil.findSingleChildElement(appInfoNode,
            "test_versions");
        if (testVersionsNode != null) {
          // This parsed list drives both output paths below, and its order becomes the order of
          // the generated elements.
          List<BenchmarkTestVersion> testVersions =
              ApplicationInfoDeserializer
                  .deserializeTestVersions(testVersionsNode, SerializerBehavior.STRICT, product);

          // An empty version list skips building test_info and skips the benchmark_tests check,
          // but still reaches the removal below, so test_versions is dropped anyway.
          if (!testVersions.isEmpty()) {
            Element testInfoNode = findOrCreateTestInfoNode(xmlDoc, benchmarkNode);
            if (XmlUtil.findSingleChildElement(testInfoNode,
                "benchmark_tests") != null) {
              //benchmark tests already exist, only drop the old test versions
              appInfoNode.removeChild(testVersionsNode);
              log.debug("XML Quirk: <{}> removed", "test_versions");
              return;
            }

            //Does this test have a DM format?
            if (product == Product.DM_ANDROID || product == Product.DM) {
              // DM products get one item per version, with its run type decided by matching
              // against the selected workload sets; TestInfoSerializer turns the list into
              // elements that are appended to test_info.
              testInfoNode.appendChild(TestInfoSerializer.serializeBenchmarkTestInfoItems(xmlDoc,
                  convertToBenchmarkTestInfoItems(product,
                      getSelectedWorkloadSets(appInfoNode),
                      testVersions)));
            } else {
              // Other products get a fresh benchmark_tests element that addBenchmarkTests fills in
              // version order.
              Element benchmarkTestsNode = xmlDoc
                  .createElement("benchmark_tests");
              testInfoNode.appendChild(benchmarkTestsNode);

              // application_info is looked up again here and is the same element as appInfoNode.
              // Run mode counts as battery only for the exact value "battery_life"; with no run
              // mode setting it defaults to benchmark.
              boolean selectedRunModeIsBattery = getRunMode(XmlUtil.findSingleChildElement(
                  benchmarkNode, "application_info"))
                  .equals(RUN_MODE_BATTERY);
              String selectedComputeMode = getComputeMode(XmlUtil.findSingleChildElement(
                  benchmarkNode, "application_info"));

              String baseName = getExplicitlyRunTest(XmlUtil.findSingleChildElement(
                  benchmarkNode, "application_info"));

              // The explicit name gets the compute-mode suffix only when the chosen base name is
              // one of the accelerated-capable families. A null base name, meaning no test setting
              // is on, stays null and then equals no generated name.
              String explicitRunTestName = createTestNameFromBaseName(baseName,
                  selectedRunModeIsBattery,
                  testCanBeRunAccelerated(baseName),
                  selectedComputeMode);

              // Passing the explicit name lets collectImplicitlyRunTests drop results that belong
              // to it, so the same test is not counted as both explicit and implicit.
              List<String> implicitlyRunTests = collectImplicitlyRunTests(
                  XmlUtil.findSingleChildElement(benchmarkNode,
                      "results"), baseName, explicitRunTestName,
                  selectedRunModeIsBattery, selectedComputeMode);

              // Always the same fixed name; addBenchmarkTests uses it as the last fallback for
              // marking a test EXPLICIT.
              String bestFittingTest = findBestFittingTest();

              addBenchmarkTests(xmlDoc, benchmarkTestsNode, testVersions,
                  explicitRunTestName, implicitlyRunTests, bestFittingTest);
            }
          }

          //Cleanup the application info node
          appInfoNode.removeChild(testVersionsNode);
          log.debug("XML Quirk: <{}> converted to <{}>", "test_versions",
              "test_info");
          return;
        }
      }
      log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
    }
  }

  // Emits benchmark_test elements in version order and, within a family, in the order getPresets
  // returns; PCM8 battery families produce no elements. Run type precedence is explicit name, then
  // implicit list, then the fixed best-fitting name, else NONE, so the best-fitting test is marked
  // EXPLICIT whenever no earlier rule applies to it, even if another test is also EXPLICIT.
  // Example: a battery-capable family F with presets P1 and P2 yields FP1, FBatteryP1, FP2,
  // FBatteryP2.
  private void addBenchmarkTests(Document xmlDoc, Element benchmarkTestsNode,
                                 List<BenchmarkTestVersion> testVersions, String explicitRunTestName,
                                 List<String> implicitlyRunTests, String bestFittingTest) {

    for (BenchmarkTestVersion testVersion : testVersions) {
      BenchmarkTestFamily test =
          testVersion.getTestAndPresetType().getBenchmarkTestFamily();

      if (BenchmarkTestFamily.PCM8_BATTERY_TESTS.contains(test)) {
        continue;
      }

      for (Preset preset : test.getPresets()) {
        String version = testVersion.getVersion().getVersionString();
        String testName = test.getCamelCaseName() + preset.getShortName();
        String testRunType = TEST_RUN_TYPE_NONE;
        if (testName.equals(explicitRunTestName)) {
          testRunType = TEST_RUN_TYPE_EXPLICIT;
        } else if (implicitlyRunTests.contains(testName)) {
          testRunType = TEST_RUN_TYPE_IMPLICIT;
        } else if (testName.equals(bestFittingTest)) {
          testRunType = TEST_RUN_TYPE_EXPLICIT;
        }

        addBenchmarkTestNode(xmlDoc, benchmarkTestsNode, testName, version, testRunType);

        // Battery-capable families get a second element with the same version, named with
        // "Battery" before the preset short name; its run type is worked out afresh by the same
        // precedence.
        if (runModeCanBeBattery(test)) {
          testRunType = TEST_RUN_TYPE_NONE;
          testName = test.getCamelCaseName() + TEST_NAME_PREFIX_BATTERY + preset.getShortName();
          if (testName.equals(explicitRunTestName)) {
            testRunType = TEST_RUN_TYPE_EXPLICIT;
          } else if (implicitlyRunTests.contains(testName)) {
            testRunType = TEST_RUN_TYPE_IMPLICIT;
          } else if (testName.equals(bestFittingTest)) {
            testRunType = TEST_RUN_TYPE_EXPLICIT;
          }
          addBenchmarkTestNode(xmlDoc, benchmarkTestsNode, testName, version, testRunType);
        }
      }
    }
  }

  // Builds the name in the same order as addBenchmarkTests: the base, then "Battery" in battery
  // mode, then the suffix passed as preset, which the caller fills with the compute-mode short
  // name. For base B in battery mode with suffix S the result is B + "Battery" + S; a null base is
  // returned as null.
  private String createTestNameFromBaseName(String baseName, boolean isBattery, boolean addPreset,
                                            String preset) {

    String testName = baseName;
    if (testName != null) {
      if (isBattery) {
        testName = testName + TEST_NAME_PREFIX_BATTERY;
      }
      if (addPreset) {
        testName += preset;
      }
    }

    return testName;
  }

  // The PCM85 work test combined with the custom preset's short name.
  private String findBestFittingTest() {
    return BenchmarkTestFamily.PCM85_WORK_TEST.getCamelCaseName() + Preset.CUSTOM.getShortName();
  }

  // Collects tests that produced a usable result, other than the explicitly run one. Results with
  // value "0" or status "N/A" are ignored, and so are unknown result names. Results shared by
  // several test families and battery families are ignored too. Names get the compute-mode suffix
  // only for accelerated-capable tests, and "Battery" in battery mode for families with a battery
  // variant. The same name can be added more than once when several results map to it.
  private List<String> collectImplicitlyRunTests(Element resultsNode, String mainTest,
                                                 String explicitlyRunTest,
                                                 boolean selectedRunModeIsBattery,
                                                 String selectedComputeMode) {

    List<String> implicitlyRunTests = new ArrayList<>();

    List<Element> resultNodes = XmlUtil
        .getElementChildren(resultsNode, "result");

    // Each result is expected to have name, status and value children, since their text is read
    // without a null check.
    for (Element resultNode : resultNodes) {
      String name = XmlUtil.findSingleChildElement(resultNode,
          "name").getTextContent();
      String status = XmlUtil.findSingleChildElement(resultNode,
          "status").getTextContent();
      String value = XmlUtil.findSingleChildElement(resultNode,
          "value").getTextContent();

      if (value.equals(VALUE_OFF) || status.equals(STATUS_NOT_AVAILABLE)) {
        continue;
      }

      ResultType resultType = ResultType.getByCamelCaseName(name);
      if (resultType != null) {
        ImmutableSet<BenchmarkTestFamily> tests = resultType.getBenchmarkTests();
        if (tests.size() == 1) { //Results coming from multiple tests are skipped
          for (BenchmarkTestFamily testType : tests) {
            // Battery families are skipped here as in addBenchmarkTests, and so is the single
            // PCM8_BATTERY_TEST family.
            if (BenchmarkTestFamily.PCM8_BATTERY_TESTS.contains(testType) ||
                testType.equals(BenchmarkTestFamily.PCM8_BATTERY_TEST)) {
              continue;
            }

            String testName = testType.getCamelCaseName();

            // Checked on the bare camel name, before any suffix is appended, because
            // testCanBeRunAccelerated compares against bare family names.
            boolean canBeRunAccelerated = testCanBeRunAccelerated(testName);

            // Suffix order matches the generated names, with "Battery" first and compute mode
            // last, so equality with the names from addBenchmarkTests can hold.
            if (selectedRunModeIsBattery && runModeCanBeBattery(testType)) {
              testName += TEST_NAME_PREFIX_BATTERY;
            }
            if (canBeRunAccelerated) {
              testName += selectedComputeMode;
            }

            if (testName.equals(explicitlyRunTest)) {
              continue;
            }

            implicitlyRunTests.add(testName);
          }
        }
      } else {
        log.info("no resulttype found for result " + name);
      }
    }

    return implicitlyRunTests;
  }

  // True only for the five listed family camel names; null gives false, which covers the case
  // where no explicit test is set.
  private boolean testCanBeRunAccelerated(String testType) {
    return testType != null && (
        testType.equals(BenchmarkTestFamily.PCM85_HOME_TEST.getCamelCaseName()) ||
            testType.equals(BenchmarkTestFamily.PCM85_WORK_TEST.getCamelCaseName()) ||
            testType.equals(BenchmarkTestFamily.PCM85_CREATIVE_TEST.getCamelCaseName()) ||
            testType.equals(BenchmarkTestFamily.PCM8_HOME_TEST.getCamelCaseName()) ||
            testType.equals(BenchmarkTestFamily.PCM8_CREATIVE_TEST.getCamelCaseName()));
  }

  // Returns the text after usersetting_test_ of an info entry whose value is "1", ignoring partial
  // test settings. If several are on, the last one in document order wins; if none is, null is
  // returned. Example: a name of usersetting_test_ followed by X with value 1 gives X. Each info
  // entry needs a name child, and a matching one also a value child.
  private String getExplicitlyRunTest(Element applicationInfoNode) {

    String testName = null;

    List<Element> infoNodes = XmlUtil
        .getElementChildren(applicationInfoNode, "info");

    for (Element infoNode : infoNodes) {
      Element nameNode = XmlUtil
          .findSingleChildElement(infoNode, "name");
      String name = nameNode.getTextContent();
      if (name.startsWith(USERSETTING_TEST_PREFIX) &&
          !name.startsWith(USERSETTING_PARTIAL_TEST_PREFIX)) {
        Element valueNode = XmlUtil
            .findSingleChildElement(infoNode, "value");
        if (valueNode.getTextContent().equals(VALUE_ON)) {
          testName = name.substring(USERSETTING_TEST_PREFIX.length());
        }
      }
    }

    return testName;
  }

  // Appends at the end of benchmark_tests, so the order of calls fixes the order of the elements.
  private void addBenchmarkTestNode(Document xmlDoc, Element benchmarkTestsNode, String name,
                                    String version, String testRunType) {

    Element testNode =
        xmlDoc.createElement("benchmark_test");
    testNode.setAttribute("version", version);
    testNode.setAttribute("name", name);
    testNode.setAttribute("test_run_type", testRunType);

    benchmarkTestsNode.appendChild(testNode);
  }

  // The eight families that have a Battery-named variant; both addBenchmarkTests and
  // collectImplicitlyRunTests use it to decide whether "Battery" is inserted.
  private boolean runModeCanBeBattery(BenchmarkTestFamily testType) {
    return testType == BenchmarkTestFamily.PCM85_CREATIVE_TEST ||
        testType == BenchmarkTestFamily.PCM85_WORK_TEST ||
        testType == BenchmarkTestFamily.PCM85_HOME_TEST ||
        testType == BenchmarkTestFamily.PCM8_WORK_TEST ||
        testType == BenchmarkTestFamily.PCM8_HOME_TEST ||
        testType == BenchmarkTestFamily.PCM8_CREATIVE_TEST ||
        testType == BenchmarkTestFamily.PCM8_ADOBE_TEST ||
        testType == BenchmarkTestFamily.PCM8_OFFICE_TEST;
  }

  // Starts from the accelerated preset's short name. Conventional and custom map to their presets,
  // and any other value keeps the current mode. The loop does not stop early, so the last compute
  // mode entry wins; the result is used as a name suffix.
  private String getComputeMode(Element applicationInfoNode) {
    String mode = Preset.ACCELERATED.getShortName();

    List<Element> infoNodes = XmlUtil
        .getElementChildren(applicationInfoNode, "info");
    for (Element infoNode : infoNodes) {
      Element nameNode = XmlUtil
          .findSingleChildElement(infoNode, "name");
      if (nameNode.getTextContent().equals(USERSETTING_COMPUTE_MODE)) {
        Element valueNode = XmlUtil
            .findSingleChildElement(infoNode, "value");
        String modeValue = valueNode.getTextContent();
        if (modeValue.equals(COMPUTE_MODE_CONVENTIONAL)) {
          mode = Preset.CONVENTIONAL.getShortName();
        } else if (modeValue.equals(COMPUTE_MODE_CUSTOM)) {
          mode = Preset.CUSTOM.getShortName();
        }
      }
    }

    return mode;
  }

  // Returns the raw text of the last usersetting_run_mode entry, or "benchmark" when there is
  // none; the caller only compares it with "battery_life".
  private String getRunMode(Element applicationInfoNode) {
    String mode = RUN_MODE_BENCHMARK;

    List<Element> infoNodes = XmlUtil
        .getElementChildren(applicationInfoNode, "info");
    for (Element infoNode : infoNodes) {
      Element nameNode = XmlUtil
          .findSingleChildElement(infoNode, "name");
      if (nameNode.getTextContent().equals(USERSETTING_RUN_MODE)) {
        Element valueNode = XmlUtil
            .findSingleChildElement(infoNode, "value");
        mode = valueNode.getTextContent();
      }
    }

    return mode;
  }

  private WorkloadSetType getWorkloadSetTypeByName(String name) {
    return WorkloadSetTypeUtil.getByName(name);
  }

  // Reads the name attribute of each selected_workload and drops names that WorkloadSetTypeUtil
  // cannot resolve. A missing selected_workloads element yields an empty list, which leaves every
  // item UNKNOWN.
  private List<WorkloadSetType> getSelectedWorkloadSets(Element appInfoNode) {
    List<WorkloadSetType> selectedWorkloadSets = new ArrayList<>();
    Element selectedWorkloadsNode = XmlUtil.findSingleChildElement(appInfoNode,
        "selected_workloads");
    if (selectedWorkloadsNode != null) {
      List<Element> selectedWorkloadNodes =
          XmlUtil.getElementChildren(selectedWorkloadsNode,
              "selected_workload");
      for (Element element : selectedWorkloadNodes) {
        String name = element.getAttribute(ATTRIBUTE_NAME);
        WorkloadSetType setType = getWorkloadSetTypeByName(name);
        if (setType != null) {
          selectedWorkloadSets.add(setType);
        }
      }
    }
    return selectedWorkloadSets;
  }

  // explicitSet becomes true at the first match and is never reset between versions, so for
  // products other than DM only the first matching version in list order becomes EXPLICIT.
  // Example: two versions that each match a selected set give EXPLICIT, EXPLICIT for DM and
  // EXPLICIT, UNKNOWN for DM_ANDROID.
  private List<BenchmarkTestInfoItem> convertToBenchmarkTestInfoItems(Product product,
                                                                      List<WorkloadSetType> selectedWorkloads,
                                                                      List<BenchmarkTestVersion> testVersions) {
    boolean explicitSet = false;
    List<BenchmarkTestInfoItem> bmTestInfoItemList = new ArrayList<>();

    for (BenchmarkTestVersion testVersion : testVersions) {
      // Create a BenchmarkTestInfoItem object for every BenchmarkTestVersion.
      TestRunType runType = TestRunType.UNKNOWN;

      for (WorkloadSetType setType : selectedWorkloads) {
        // Find the matching selected workload set to determine if the test is explicit.
        if ((setType.getPreset().equals(testVersion.getTestAndPresetType().getPreset()))
            && (setType.getBenchmarkTestFamily()
            .equals(testVersion.getTestAndPresetType().getBenchmarkTestFamily()))) {
          // DM allows many EXPLICIT tests, other products only the first matching one.
          if (product == Product.DM) {
            runType = TestRunType.EXPLICIT;
          } else if (!explicitSet) {
            runType = TestRunType.EXPLICIT;
          }
          explicitSet = true;
        }
      }
      bmTestInfoItemList.add(new BenchmarkTestInfoItem(testVersion, runType));
    }

    return bmTestInfoItemList;
  }
}

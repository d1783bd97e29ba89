/*
 * Reads the test_info block of a result document back into test descriptions and selected workload
 * sets. It uses the same element and attribute name constants as TestInfoSerializer, so the two
 * cannot drift apart. Each reader finds test_info under the document root on every call and hands
 * unknown names to the caller's SerializerBehavior. The results feed the run state built by the
 * result XML reader.
 */
package com.nornetec.arielle.serialization.xml.impl;

import static com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer.ATTRIBUTE_NAME;
import static com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer.ATTRIBUTE_TEST_RUN_TYPE;
import static com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer.ATTRIBUTE_VERSION;

import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads benchmark/test_info as TestInfoSerializer writes it.
 */
public final class TestInfoDeserializer {

  private TestInfoDeserializer() {
  }

  /**
   * The tests of benchmark/test_info/benchmark_tests in document order; empty if there are none.
   * The list may be changed by the caller.
   */
  public static List<BenchmarkTestInfoItem> deserializeBenchmarkTestInfo(Document document,
      SerializerBehavior behavior, Product product) {
    List<BenchmarkTestInfoItem> items = new ArrayList<>();
    // The root element's name is not checked; test_info is taken as a child of whatever the root
    // is.
    Element benchmarkTests = XmlUtil.findSingleChildElement(findTestInfo(document), TestInfoSerializer.BENCHMARK_TESTS);
    for (Element benchmarkTest : XmlUtil.getElementChildren(benchmarkTests, TestInfoSerializer.BENCHMARK_TEST)) {
      String name = benchmarkTest.getAttribute(ATTRIBUTE_NAME);
      TestAndPresetType test = TestAndPresetType.getByCamelCaseName(name);
      if (test == TestAndPresetType.UNKNOWN) {
        behavior.reject("Unknown benchmark test " + name + " of " + product);
        // Under NOT_STRICT the unknown test is skipped and reading carries on with the next one.
        continue;
      }
      String runType = benchmarkTest.getAttribute(ATTRIBUTE_TEST_RUN_TYPE);
      // A missing test_run_type becomes UNKNOWN, but a present value that names no constant makes
      // valueOf throw IllegalArgumentException whatever the behavior.
      TestRunType testRunType = runType.isEmpty() ? TestRunType.UNKNOWN : TestRunType.valueOf(runType);
      // The version is not validated here, unlike product_version, which the run reader checks
      // with Version.isValid.
      Version version = new Version(benchmarkTest.getAttribute(ATTRIBUTE_VERSION));
      items.add(new BenchmarkTestInfoItem(new BenchmarkTestVersion(test, version), testRunType));
    }
    return items;
  }

  /**
   * The workload sets of benchmark/test_info/workload_sets; empty if there are none.
   */
  static ImmutableSet<WorkloadSetType> deserializeWorkloadSetTypes(Document document, SerializerBehavior behavior) {
    ImmutableSet.Builder<WorkloadSetType> types = ImmutableSet.builder();
    Element workloadSets = XmlUtil.findSingleChildElement(findTestInfo(document), TestInfoSerializer.WORKLOAD_SETS);
    for (Element workloadSet : XmlUtil.getElementChildren(workloadSets, TestInfoSerializer.WORKLOAD_SET)) {
      String name = workloadSet.getAttribute(ATTRIBUTE_NAME);
      WorkloadSetType type = WorkloadSetTypeUtil.getByName(name);
      // Unknown names go through the behavior. Known ones are collected in first-seen order, and a
      // name listed twice is kept once.
      if (type == WorkloadSetTypeEnum.UNKNOWN) {
        behavior.reject("Unknown workload set " + name);
      } else {
        types.add(type);
      }
    }
    return types.build();
  }

  /**
   * Looked up again by each reader rather than cached, so the two readers can be called in either
   * order.
   */
  private static Element findTestInfo(Document document) {
    return XmlUtil.findSingleChildElement(document.getDocumentElement(), "test_info");
  }
}

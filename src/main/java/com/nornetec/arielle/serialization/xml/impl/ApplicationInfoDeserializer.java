/*
 * Static helpers that turn application_info children into model objects, each visiting its
 * elements in document order. Unknown tests go through the caller's SerializerBehavior, so they
 * can fail the read. Unknown selected sets are only logged, and an unknown info name gives an item
 * with a null type, so the caller decides whether to keep or drop it.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Reads the parts of benchmark/application_info: info items (name and value children, the name
 * being the InfoItemType in lower case), and in older files test_versions/test_version (attributes
 * test and version) and selected_workloads/selected_workload (attribute name).
 */
public final class ApplicationInfoDeserializer {

  private static final Logger log = LoggerFactory.getLogger(ApplicationInfoDeserializer.class);

  private ApplicationInfoDeserializer() {
  }

  /**
   * The tests of test_versions in document order.
   */
  public static List<BenchmarkTestVersion> deserializeTestVersions(Element testVersions,
      SerializerBehavior behavior, Product product) {
    List<BenchmarkTestVersion> versions = new ArrayList<>();
    for (Element testVersion : XmlUtil.getElementChildren(testVersions, "test_version")) {
      String name = testVersion.getAttribute("test");
      TestAndPresetType test = TestAndPresetType.getByCamelCaseName(name);
      if (test == TestAndPresetType.UNKNOWN) {
        // Under NOT_STRICT reject returns, so continue drops just this test and keeps the rest of
        // the list.
        behavior.reject("Unknown benchmark test " + name + " of " + product);
        continue;
      }
      // The version attribute is not checked here; whatever text it holds goes straight to
      // Version.
      versions.add(new BenchmarkTestVersion(test, new Version(testVersion.getAttribute("version"))));
    }
    return versions;
  }

  /**
   * The workload sets named in selected_workloads under the given application_info; names of no
   * known set are left out.
   */
  public static ImmutableSet<WorkloadSetType> deserializeSelectedWorkloadSets(Element applicationInfo) {
    ImmutableSet.Builder<WorkloadSetType> sets = ImmutableSet.builder();
    // No SerializerBehavior is involved here, so an unknown set name is only logged and never
    // fails the read, unlike deserializeTestVersions.
    Element selectedWorkloads = XmlUtil.findSingleChildElement(applicationInfo, "selected_workloads");
    for (Element selectedWorkload : XmlUtil.getElementChildren(selectedWorkloads, "selected_workload")) {
      String name = selectedWorkload.getAttribute("name");
      WorkloadSetType type = WorkloadSetTypeUtil.getByName(name);
      if (type == WorkloadSetTypeEnum.UNKNOWN) {
        log.warn("Unknown selected workload set {} left out", name);
      } else {
        sets.add(type);
      }
    }
    // ImmutableSet keeps first-seen order and ignores repeats, so a set listed twice appears once,
    // in the position of its first entry.
    return sets.build();
  }

  /**
   * An info element as an item. An item whose name is no InfoItemType (older files have e.g.
   * usersetting_run_mode) has a null type.
   */
  public static InfoItem deserializeGeneralAppInfoItem(Element info) {
    String name = textOf(info, "name");
    InfoItemType type = null;
    try {
      type = InfoItemType.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      // Logged at debug rather than warn, and the item is still returned, with a null type.
      log.debug("Info {} has no item type", name);
    }
    return new InfoItemImpl(type, textOf(info, "value"));
  }

  private static String textOf(Element parent, String name) {
    Element child = XmlUtil.findSingleChildElement(parent, name);
    // A missing name or value child reads as an empty string. The text is not trimmed here, unlike
    // the textOf of the XML serializer.
    return child == null ? "" : child.getTextContent();
  }
}

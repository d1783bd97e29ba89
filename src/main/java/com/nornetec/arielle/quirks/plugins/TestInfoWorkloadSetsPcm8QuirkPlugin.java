/*
 * Builds test_info/workload_sets for PCMARK_8 documents from the set names under benchmark/sets,
 * writing one workload_set element per set in document order. The compute mode read from
 * application_info is appended to the names of deprecated workload set types, while unknown names
 * and other known types pass through unchanged. Nothing is written when workload_sets already
 * exists.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.types.DeprecatedWorkloadSetTypes;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This PCM_8 specific QuirkPlugin converts contents of benchmark/sets to benchmark/test_info
 * /workload_sets/workload_set
 */
@QuirkConfig(Product.PCMARK_8)
public class TestInfoWorkloadSetsPcm8QuirkPlugin extends AbstractTestInfoQuirkPlugin {

  private static final Logger log =
      LoggerFactory.getLogger(TestInfoWorkloadSetsPcm8QuirkPlugin.class);

  private static final String USERSETTING_COMPUTE_MODE = "usersetting_compute_mode";
  private static final String COMPUTE_MODE_CONVENTIONAL = "conventional";

  @Override
  public void handleQuirk(Document doc, Product product) {
    log.debug("XML Quirk: <{}>", "sets");
    Element benchmarkNode = null;
    // When the root is not benchmark the exception is logged, benchmarkNode stays null and the
    // document is left unchanged.
    try {
      benchmarkNode = XmlUtil.getRootElement(doc, "benchmark");
    } catch (IllegalArgumentException e) {
      log.warn("Benchmark node not found!", e);
    }

    if (benchmarkNode != null) {
      String computeModeIdentifier = getComputeMode(doc, XmlUtil
          .findSingleChildElement(benchmarkNode,
              "application_info"));

      Element setsNode = XmlUtil
          .findSingleChildElement(benchmarkNode, "sets");
      List<String> workloadSetNames = new ArrayList<>();

      // Without a sets element the method ends at the "Did nothing" log.
      if (setsNode != null) {
        List<Element> setNodes = XmlUtil
            .getElementChildren(setsNode, "set");
        for (Element setNode : setNodes) {
          Element nameNode = XmlUtil.findSingleChildElement(setNode,
              "name");
          String name = nameNode.getTextContent();

          WorkloadSetType set = getWorkloadSetTypeByName(name);
          if (set == null) {
            workloadSetNames.add(name);
          } else {
            // Only set types listed as deprecated get the compute-mode suffix; for example, a
            // deprecated set named N under conventional mode becomes N followed by the
            // conventional preset's short name.
            if (DeprecatedWorkloadSetTypes.DEPRECATED_WORKLOAD_SET_TYPES_TO_GOOD_TYPES
                .containsKey(set)) {
              name = name + computeModeIdentifier;
            }
            workloadSetNames.add(name);
          }
        }

        Element testInfoNode = findOrCreateTestInfoNode(doc, benchmarkNode);
        Element workloadSetsNode = XmlUtil
            .findSingleChildElement(testInfoNode, "workload_sets");
        // An existing workload_sets element is left as it is and nothing is added, so control
        // reaches the "Did nothing" log; test_info has still been looked up or created by then.
        if (workloadSetsNode == null) {
          workloadSetsNode =
              doc.createElement("workload_sets");
          testInfoNode.appendChild(workloadSetsNode);

          for (String setName : workloadSetNames) {
            Element workloadSetNode = doc
                .createElement("workload_set");
            workloadSetNode.setAttribute("name", setName);
            workloadSetsNode.appendChild(workloadSetNode);
          }

          log.debug("XML Quirk: Created <{}> from <{}>",
              "workload_sets",
              "sets");
          return;
        }
      }
    }

    log.debug("XML Quirk: <{}> - Did nothing", "test_versions");

  }

  /**
   * Linear scan over all WorkloadSetTypeEnum values comparing getName exactly; returns null when
   * no name matches and the last match when several do.
   */
  private WorkloadSetType getWorkloadSetTypeByName(String name) {
    WorkloadSetType foundSet = null;
    for (WorkloadSetType set : WorkloadSetTypeEnum.values()) {
      if (set.getName().equals(name)) {
        foundSet = set;
      }
    }
    return foundSet;
  }

  /**
   * Only the conventional value is recognized, and the scan stops at the first such entry; any
   * other value, including custom, keeps the accelerated default. The doc parameter is not read.
   */
  private String getComputeMode(Document doc, Element applicationInfoNode) {
    String mode = Preset.ACCELERATED.getShortName();

    List<Element> infoNodes = XmlUtil
        .getElementChildren(applicationInfoNode, "info");
    for (Element infoNode : infoNodes) {
      Element nameNode = XmlUtil
          .findSingleChildElement(infoNode, "name");
      if (nameNode.getTextContent().equals(USERSETTING_COMPUTE_MODE)) {
        Element valueNode = XmlUtil
            .findSingleChildElement(infoNode, "value");
        if (valueNode.getTextContent().equals(COMPUTE_MODE_CONVENTIONAL)) {
          mode = Preset.CONVENTIONAL.getShortName();
          break;
        }
      }
    }

    return mode;
  }
}

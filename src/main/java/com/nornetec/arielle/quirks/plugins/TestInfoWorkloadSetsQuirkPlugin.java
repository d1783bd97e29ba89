/*
 * Moves benchmark/application_info/selected_workloads into test_info as workload sets for DM and
 * DM_ANDROID documents. The deserializer reads the selected sets from application_info, the shared
 * serializer writes them under test_info, and the source element is then removed.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This QuirkPlugin converts benchmark/application_info/selected_workloads to benchmark/test_info
 * /workload_sets/workload_set.
 */
@QuirkConfig({Product.DM_ANDROID, Product.DM})
public class TestInfoWorkloadSetsQuirkPlugin extends AbstractTestInfoQuirkPlugin {

  private static final Logger log = LoggerFactory.getLogger(TestInfoWorkloadSetsQuirkPlugin.class);

  @Override
  public void handleQuirk(Document xmlDoc, Product product) {
    // Documents whose root is not benchmark, or that lack application_info or selected_workloads,
    // are left unchanged.
    if (!XmlUtil.isRootElement(xmlDoc,
        "benchmark")) {
      log.debug("XML Quirk: <{}>, not full xml, test info node not required",
          "selected_workloads");
    } else {
      log.debug("XML Quirk: <{}>", "selected_workloads");

      Element benchmarkNode = XmlUtil.getRootElement(xmlDoc,
          "benchmark");
      Element appInfoNode = XmlUtil.findSingleChildElement(benchmarkNode,
          "application_info");

      if (appInfoNode != null) {
        Element selectedWorkloadsNode = XmlUtil.findSingleChildElement(appInfoNode,
            "selected_workloads");
        if (selectedWorkloadsNode != null) {
          // The deserializer is handed application_info itself, not the selected_workloads element
          // found above.
          ImmutableSet<WorkloadSetType> selectedWorkloads =
              ApplicationInfoDeserializer.deserializeSelectedWorkloadSets(appInfoNode);

          // An empty set adds nothing to test_info, yet the selected_workloads element is still
          // removed below.
          if (!selectedWorkloads.isEmpty()) {
            Element testInfoNode = findOrCreateTestInfoNode(xmlDoc, benchmarkNode);

            testInfoNode.appendChild(
                TestInfoSerializer.serializeWorkloadSetTypes(xmlDoc, selectedWorkloads));
          }

          //Cleanup the application info node
          log.debug("XML Quirk: <{}> converted to <{}>",
              "selected_workloads",
              "test_info");
          appInfoNode.removeChild(selectedWorkloadsNode);
          return;
        }
      }
      log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
    }
  }
}

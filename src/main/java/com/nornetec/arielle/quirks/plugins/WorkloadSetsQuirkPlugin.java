/*
 * Prunes a full benchmark XML document so that its sets element keeps only the set children whose
 * name matches a workload set selected in application_info. It acts only when the root is
 * benchmark and application_info contains a selected_workloads element; in every other case it
 * only logs and leaves the document unchanged. The selected sets come from
 * ApplicationInfoDeserializer, and each set's name text is compared against their names.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the set elements whose name is not among the selected workloads listed in
 * application_info/selected_workloads.
 */
@QuirkConfig(Product.DM_ANDROID)
public class WorkloadSetsQuirkPlugin extends AbstractTestInfoQuirkPlugin {

  private static final Logger log =
      LoggerFactory.getLogger(TestInfoWorkloadSetsQuirkPlugin.class);

  @Override
  public void handleQuirk(Document document, Product product) {
    if (XmlUtil.isRootElement(document, "benchmark")) {
      log.debug("XML Quirk: <{}>", "sets");

      final Element benchmarkNode = XmlUtil.getRootElement(document, "benchmark");
      Element appInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "application_info");

      if (appInfoNode != null) {
        Element selectedWorkloadsNode =
            XmlUtil.findSingleChildElement(appInfoNode, "selected_workloads");

        // Only this presence check uses selectedWorkloadsNode; the selection itself is read from
        // appInfoNode below.
        if (selectedWorkloadsNode != null) {
          ImmutableSet<WorkloadSetType> selectedWorkloads =
              ApplicationInfoDeserializer.deserializeSelectedWorkloadSets(appInfoNode);
          Element setsNode = XmlUtil.findSingleChildElement(benchmarkNode, "sets");
          int removedSetsCount = 0;

          if (setsNode != null) {
            List<Element> notSelectedSets = new ArrayList<Element>();
            // Each set is expected to have a name child, since its text is read without a null
            // check.
            List<Element> setNodes = XmlUtil.getElementChildren(setsNode, "set");
            for (Element setNode : setNodes) {
              Element nameNode = XmlUtil.findSingleChildElement(setNode, "name");
              String name = nameNode.getTextContent();
              boolean setSelected = false;
              // Matching is exact, case-sensitive string equality, and the loop continues after a
              // match. Example: with A and B selected and sets named A and C, A is kept and C is
              // marked for removal.
              for (WorkloadSetType setType : selectedWorkloads) {
                if (setType.getName().equals(name)) {
                  setSelected = true;
                }
              }
              if (setSelected == false) {
                notSelectedSets.add(setNode);
              }
            }

            // Removal runs only after the scan ends, so the DOM is not changed while set children
            // are still being examined; with the example above this removes one set and the count
            // logs 1.
            for (Element set : notSelectedSets) {
              setsNode.removeChild(set);
              removedSetsCount++;
            }
          }
          log.debug("XML Quirk: <{}> removed <{}> sets", "sets", removedSetsCount);
        } else {
          log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
        }
      } else {
        log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
      }
    } else {
      log.debug("XML Quirk: <{}>, not full xml, test info node not required", "selected_workloads");
    }
  }

}

/*
 * Prefixes "IceStorm" to names that begin with "Demo" in a DM Android benchmark XML: set names and
 * their workload names under sets, and the name attribute of each selected_workload under
 * application_info. handleQuirk returns early unless the root is benchmark, then sums the change
 * counts from updateSets and updateSelectedWorkloads only to choose which debug message to log.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.util.XmlUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Quirk that prefixes set, workload and selected workload names starting with Demo with IceStorm.
 */

@QuirkConfig(Product.DM_ANDROID)
public class WorkloadSetNamesQuirkPlugin implements QuirkPlugin {

	private static final Logger log = LoggerFactory.getLogger(WorkloadSetNamesQuirkPlugin.class);

	/**
	 * The match is case-sensitive and on the start of the name, so "Demo1" becomes
	 * "IceStormDemo1"; a name already prefixed no longer starts with "Demo" and is left alone if
	 * the quirk runs again.
	 */
	private static final String PREFIX_ICESTORM = "IceStorm";		
	private static final String PREFIX_DEMO = "Demo";
	private static final String ATTRIBUTE_NAME = "name";

	@Override
	public void handleQuirk(Document document, Product product) {
		if (!XmlUtil.isRootElement(document, "benchmark")) {
			log.debug("XML Quirk: <{}>, not full xml, set names quirk not required", "sets");
			return;
		}

		log.debug("XML Quirk: <{}>", "sets");
		Element benchmarkNode = XmlUtil.getRootElement(document, "benchmark");
		int updateCount = 0;
		updateCount += updateSets(benchmarkNode);
		Element appInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "application_info");
		if (appInfoNode != null) {
			updateCount += updateSelectedWorkloads(appInfoNode);
		}

		if (updateCount > 0) {
			log.debug("XML Quirk: <{}> updated <{}> names", "sets", updateCount);
		} else {
			log.debug("XML Quirk: <{}> - Did nothing", "sets");
		}
	}

	private int updateSets(Element benchmarkNode) {
		int updateCount = 0;
		Element setsNode = XmlUtil.findSingleChildElement(benchmarkNode, "sets");
		if (setsNode != null) {
			List<Element> setNodes = XmlUtil.getElementChildren(setsNode, "set");
			// Each set is expected to carry a name child; its workloads are checked whether or not
			// the set name itself changed.
			for (Element setNode : setNodes) {
				Element nameNode = XmlUtil.findSingleChildElement(setNode, "name");
				String name = nameNode.getTextContent();
				if (name.startsWith(PREFIX_DEMO)) {
					name = PREFIX_ICESTORM + name;
					nameNode.setTextContent(name);
					updateCount++;
				}

				Element workloadsNode = XmlUtil.findSingleChildElement(setNode, "workloads");
				if (workloadsNode != null) {
					List<Element> workloadNodes = XmlUtil.getElementChildren(workloadsNode, "workload");
					for (Element element : workloadNodes) {
						Element workloadNameNode = XmlUtil.findSingleChildElement(element, "name");
						// Each workload rename adds to the same counter as set renames, so the
						// returned count covers both levels.
						if (workloadNameNode.getTextContent().startsWith(PREFIX_DEMO)) {
							String prefixedName = PREFIX_ICESTORM + workloadNameNode.getTextContent();
							workloadNameNode.setTextContent(prefixedName);
							updateCount++;
						}
					}
				}
			}
		}
		return updateCount;
	}

	private int updateSelectedWorkloads(Element appInfoNode) {
		int updateCount = 0;
		Element selectedSetsNode = XmlUtil.findSingleChildElement(appInfoNode, "selected_workloads");
		if (selectedSetsNode != null) {
			List<Element> selectedSetNodes = XmlUtil.getElementChildren(selectedSetsNode, "selected_workload");
			for (Element selectedSetNode : selectedSetNodes) {
				// Here the name lives in an attribute rather than a child element, so it is
				// rewritten with setAttribute.
				String name = selectedSetNode.getAttribute(ATTRIBUTE_NAME);
				if (name.startsWith(PREFIX_DEMO)) {
					name = PREFIX_ICESTORM + name;
					selectedSetNode.setAttribute(ATTRIBUTE_NAME, name);
					updateCount++;
				}
			}
		}
		return updateCount;
	}

}

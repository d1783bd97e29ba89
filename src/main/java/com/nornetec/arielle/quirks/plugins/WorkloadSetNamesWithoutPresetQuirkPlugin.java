/*
 * Rewrites names in a DM benchmark XML so that workloads chosen with the custom preset carry the
 * custom preset in their names, and renames the set names listed in REMAPPED_NAMES to their mapped
 * forms. handleQuirk first collects the names of selected_workload entries whose preset is
 * "custom". It then passes that map to updateTestVersions, updateSets, updateSelectedSets and
 * updateResults, which edit test_version test attributes, set and workload names,
 * selected_workload names and result names. The collection must run first, because
 * updateSelectedSets renames the very attributes it reads. The summed update counts only pick the
 * debug message.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the custom preset to names of workloads selected with the custom preset, and remaps
 * workload set names that lack a preset suffix.
 */

@QuirkConfig(Product.DM)
public class WorkloadSetNamesWithoutPresetQuirkPlugin implements QuirkPlugin {

	private static final Logger log = LoggerFactory.getLogger(WorkloadSetNamesWithoutPresetQuirkPlugin.class);

	private static final String PRESET_CUSTOM = "custom";

	private static ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String> builder();
	private static final ImmutableMap<String, String> REMAPPED_NAMES;
	/**
	 * Inverse of REMAPPED_NAMES; ImmutableMap.Builder rejects duplicate keys on build, so the
	 * values of REMAPPED_NAMES must stay distinct or class initialization fails.
	 */
	public static final ImmutableMap<String, String> REVERSE_REMAPPED_NAMES;

	static {
		builder.put("CloudGateGt1", "CloudGateGt1P");
		builder.put("CloudGateGt2", "CloudGateGt2P");
		builder.put("CloudGatePhysics", "CloudGatePhysicsP");
		builder.put("CloudGateDemo", "CloudGateDemoP");
		builder.put("ArkanGt1", "ArkanGt1P");
		builder.put("ArkanGt2", "ArkanGt2P");
		builder.put("ArkanPhysics", "ArkanPhysicsP");
		builder.put("ArkanDemo", "ArkanDemoP");
		REMAPPED_NAMES = builder.build();
		REVERSE_REMAPPED_NAMES = buildReverseMapping(REMAPPED_NAMES);
	}

	@Override
	public void handleQuirk(Document document, Product product) {
		log.debug("XML Quirk: <{}>", "sets");
		int updateCount = 0;
		Element benchmarkNode = XmlUtil.getRootElement(document, "benchmark");
		if (benchmarkNode != null) {
			Map<String, String> customWorkloads = collectCustomWorkloads(benchmarkNode);
			updateCount = updateTestVersions(benchmarkNode, customWorkloads);
			updateCount += updateSets(benchmarkNode, customWorkloads);
			updateCount += updateSelectedSets(benchmarkNode, customWorkloads);
			updateCount += updateResults(benchmarkNode, customWorkloads);
		}

		if (updateCount > 0) {
			log.debug("XML Quirk: <{}> updated <{}> names", "sets", updateCount);
		} else {
			log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
		}
	}

	/**
	 * Builds a map whose keys and values are both the selected_workload name, for entries whose
	 * preset attribute is exactly "custom"; callers use the keys for lookups and the values for
	 * iteration.
	 */
	private Map<String, String> collectCustomWorkloads(Element benchmarkNode) {
		Map<String, String> customWorkloads = new HashMap<String, String>();
		Element applicationInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "application_info");
		if (applicationInfoNode != null) {
			Element selectedSetsNode = XmlUtil.findSingleChildElement(applicationInfoNode, "selected_workloads");
			if (selectedSetsNode != null) {
				List<Element> selectedSetNodes = XmlUtil.getElementChildren(selectedSetsNode, "selected_workload");
				for (Element selectedSetNode : selectedSetNodes) {
					String preset = selectedSetNode.getAttribute("preset");
					String name = selectedSetNode.getAttribute("name");
					if (preset.equals(PRESET_CUSTOM)) {
						customWorkloads.put(name, name);
					}
				}
			}
		}
		return customWorkloads;
	}

	private int updateTestVersions(Element benchmarkNode, Map<String, String> customWorkloads) {
		int updateCount = 0;
		Element applicationInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "application_info");
		if (applicationInfoNode != null) {
			Element testVersionsNode = XmlUtil.findSingleChildElement(applicationInfoNode, "test_versions");
			if (testVersionsNode != null) {
				List<Element> testVersionNodes = XmlUtil.getElementChildren(testVersionsNode, "test_version");
				for (Element testVersionNode : testVersionNodes) {
					String name = testVersionNode.getAttribute("test");
					String newName = getNewTestName(name, customWorkloads);
					if (newName != null) {
						updateCount++;
						testVersionNode.setAttribute("test", newName);
					}
				}
			}
		}
		return updateCount;
	}

	private int updateResults(Element benchmarkNode, Map<String, String> customWorkloads) {
		int updateCount = 0;
		Element resultsNode = XmlUtil.findSingleChildElement(benchmarkNode, "results");
		if (resultsNode != null) {
			List<Element> resultNodes = XmlUtil.getElementChildren(resultsNode, "result");
			for (Element element : resultNodes) {
				Element nameNode = XmlUtil.findSingleChildElement(element, "name");
				String name = nameNode.getTextContent();
				// Known result names are renamed when some custom workload, after translation
				// through REMAPPED_NAMES, has the same preset as the result and a family the
				// result covers; the full custom preset name is appended here, not the short one
				// used elsewhere.
				ResultType resultType = ResultType.getByCamelCaseName(name);
				if (resultType != ResultType.UNKNOWN) {
					for (String workloadName : customWorkloads.keySet()) {
						if (isRemapped(workloadName)) {
							workloadName = REMAPPED_NAMES.get(workloadName);
						}
						WorkloadSetType workloadSet = WorkloadSetTypeUtil.getByName(workloadName);
						if (workloadSet != WorkloadSetTypeEnum.UNKNOWN) {
							if (workloadSet.getPreset() == resultType.getPreset() && resultType.getBenchmarkTests().contains(workloadSet.getBenchmarkTestFamily())) {
								updateCount++;
								// The new text is always derived from the original name, so
								// several matching workloads write the same value, but each adds
								// one to the count.
								nameNode.setTextContent(getCustomPresetName(name, Preset.CUSTOM.getName()));
							}
						}
					}
				} else if (name.startsWith(BenchmarkTestFamily.SKY_DIVER.getCamelCaseName())) {
					updateCount++;
					nameNode.setTextContent(getCustomPresetName(name, Preset.CUSTOM.getName()));
				}
			}
		}
		return updateCount;
	}

	private int updateSelectedSets(Element benchmarkNode, Map<String, String> customWorkloads) {
		int updateCount = 0;
		Element applicationInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "application_info");
		if (applicationInfoNode != null) {
			Element selectedSetsNode = XmlUtil.findSingleChildElement(applicationInfoNode, "selected_workloads");
			if (selectedSetsNode != null) {
				List<Element> selectedSetNodes = XmlUtil.getElementChildren(selectedSetsNode, "selected_workload");
				for (Element selectedSetNode : selectedSetNodes) {
					String name = selectedSetNode.getAttribute("name");
					String newName = getNewName(name, customWorkloads);
					if (newName != null) {
						updateCount++;
						selectedSetNode.setAttribute("name", newName);
					}
				}
			}
		}
		return updateCount;
	}

	/**
	 * Linear scan over all WorkloadSetTypeEnum constants comparing getName exactly; if several
	 * match, the last one wins, and UNKNOWN is returned when none do.
	 */
	private WorkloadSetTypeEnum getWorkloadSetTypeByCamelCaseName(String name) {
		WorkloadSetTypeEnum foundType = WorkloadSetTypeEnum.UNKNOWN;
		for (WorkloadSetTypeEnum type : WorkloadSetTypeEnum.values()) {
			if (type.getName().equals(name)) {
				foundType = type;
			}
		}
		return foundType;
	}

	/**
	 * Returns the test name with the custom short preset when any custom workload's set type
	 * shares both family and preset with the test, or null when the test is unknown or nothing
	 * matches; null tells updateTestVersions to leave the attribute alone.
	 */
	private String getNewTestName(String originalName, Map<String, String> customWorkloads) {
		String newName = null;
		TestAndPresetType testAndPresetType = TestAndPresetType.getByCamelCaseName(originalName);

		if (testAndPresetType == TestAndPresetType.UNKNOWN) {
			log.error("unknown BenchmarkTest {} ", originalName);
			return newName;
		}

		for (String workloadName : customWorkloads.values()) {
			// Passing null for the map means only REMAPPED_NAMES is consulted, so "CloudGateGt1"
			// is looked up as "CloudGateGt1P"; names not in the map are used as they are.
			String fixedName = getNewName(workloadName, null);
			if (fixedName == null) {
				fixedName = workloadName;
			}

			WorkloadSetTypeEnum setType = getWorkloadSetTypeByCamelCaseName(fixedName);

			if (setType == WorkloadSetTypeEnum.UNKNOWN) {
				log.error("unknown WorkloadSetType {} ", workloadName);
				continue;
			}
			if (setType.getBenchmarkTestFamily() == testAndPresetType.getBenchmarkTestFamily()) {
				if (setType.getPreset() == testAndPresetType.getPreset()) {
					newName = getCustomPresetName(originalName, Preset.CUSTOM.getShortName());
				}
			}
		}
		return newName;
	}

	/**
	 * A name in customWorkloads takes precedence and gets the custom short preset; otherwise a
	 * REMAPPED_NAMES key is swapped for its value, and any other name yields null, meaning no
	 * change.
	 */
	private String getNewName(String originalName, Map<String, String> customWorkloads) {
		String newName = null;
		if (customWorkloads != null && customWorkloads.containsKey(originalName)) {
			newName = getCustomPresetName(originalName, Preset.CUSTOM.getShortName());
		} else if (isRemapped(originalName)) {
			newName = REMAPPED_NAMES.get(originalName);
		}
		return newName;
	}

	/**
	 * Replaces a trailing preset short name with customPresetName, or appends it when there is
	 * none. Only one character is cut, so with a hypothetical short name "X", "FooX" becomes "Foo"
	 * plus customPresetName while "Foo" just gains it. DEFAULT is skipped in the check, so a name
	 * ending only in its short name is appended to.
	 */
	private String getCustomPresetName(String originalName, String customPresetName) {
		String fixedName;
		boolean lastLetterIsPreset = false;
		for (Preset preset : Preset.values()) {
			if (preset != Preset.DEFAULT) {
				if (originalName.endsWith(preset.getShortName())) {
					lastLetterIsPreset = true;
				}
			}
		}
		if (lastLetterIsPreset) {
			fixedName = originalName.substring(0, originalName.length() - 1) + customPresetName;
		} else {
			fixedName = originalName + customPresetName;
		}
		return fixedName;
	}

	private int updateSets(Element benchmarkNode, Map<String, String> customWorkloads) {
		int updateCount = 0;
		Element setsNode = XmlUtil.findSingleChildElement(benchmarkNode, "sets");
		if (setsNode != null) {
			List<Element> setNodes = XmlUtil.getElementChildren(setsNode, "set");
			for (Element setNode : setNodes) {
				// Workload names inside a set are examined only when the set's own name changed,
				// and their renames are not counted.
				Element nameNode = XmlUtil.findSingleChildElement(setNode, "name");
				String name = nameNode.getTextContent();
				String newName = getNewName(name, customWorkloads);
				if (newName != null) {
					updateCount++;
					nameNode.setTextContent(newName);

					Element workloadsNode = XmlUtil.findSingleChildElement(setNode, "workloads");
					if (workloadsNode != null) {
						List<Element> workloadNodes = XmlUtil.getElementChildren(workloadsNode, "workload");
						for (Element workloadNode : workloadNodes) {
							Element subNameNode = XmlUtil.findSingleChildElement(workloadNode, "name");
							String subName = subNameNode.getTextContent();
							newName = getNewName(subName, customWorkloads);
							if (newName != null) {
								subNameNode.setTextContent(newName);
							}
						}
					}
				}

			}
		}
		return updateCount;
	}

	private boolean isRemapped(String name) {
		return REMAPPED_NAMES.containsKey(name);
	}

	/**
	 * Swaps each key and value; it is called from the static block after REMAPPED_NAMES is built,
	 * so the order of the two assignments there matters.
	 */
	private static ImmutableMap<String, String> buildReverseMapping(ImmutableMap<String, String> mappedNames) {
		ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String> builder();
		for (String key : mappedNames.keySet()) {
			builder.put(mappedNames.get(key), key);
		}
		return builder.build();
	}
}

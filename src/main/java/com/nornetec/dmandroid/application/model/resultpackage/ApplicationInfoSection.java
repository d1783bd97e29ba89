/*
 * Builds the application_info element of the result XML. It holds a ui_version info entry, the
 * workloads chosen for this run and the version of each non-custom benchmark test, and the
 * constructor appends these children under its own root in that order.
 */
package com.nornetec.dmandroid.application.model.resultpackage;

import com.nornetec.dmandroid.application.util.VersionUtil;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.model.Preset;
import com.nornetec.dmandroid.workload.model.WorkloadRun;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationInfoSection extends SectionBase {
	public ApplicationInfoSection(Document doc, Element docRoot, BenchmarkRunContext benchmarkRunContext, VersionUtil versionUtil) {
		super(doc, docRoot, "application_info");

		addInfo("ui_version", versionUtil.getUiVersion());
		addSelectedWorkloads(benchmarkRunContext, doc);
		addTestVersions(doc);

	}

	private Element addInfo(String name, String value) {
		Element info = addNode("info");
		addNode(info, "name", name);
		addNode(info, "value", value);
		return info;
	}

	private Element addSelectedWorkloads(BenchmarkRunContext benchmarkRunContext, Document document) {
		Element selectedWorkloads = addNode("selected_workloads");
		// Adds one selected_workload per workload run, named for the run's preset, so a run of two
		// workloads yields two elements.
		for (WorkloadRun workloadRun : benchmarkRunContext.getWorkloadRuns()) {
			Element selectedWorkload = document.createElement("selected_workload");
			selectedWorkload.setAttribute("name", workloadRun.getWorkload().getName(benchmarkRunContext.getBenchmarkTest().getPreset()));
			selectedWorkloads.appendChild(selectedWorkload);
		}
		return selectedWorkloads;
	}

	private Element addTestVersions(Document document) {
		Element testVersions = addNode("test_versions");
		for (BenchmarkTest test : BenchmarkTest.values()) {
			// Tests whose preset is CUSTOM are left out. Every other BenchmarkTest constant gets a
			// test_version entry with its name and version, whether or not it was run.
			if (!test.isPreset(Preset.CUSTOM)) {
				Element testVersion = document.createElement("test_version");
				testVersion.setAttribute("test", test.getName());
				testVersion.setAttribute("version", test.getVersion());
				testVersions.appendChild(testVersion);
			}
		}
		return testVersions;
	}
}

/*
 * Builds an application_info XML element recording a run's settings context. It holds info
 * name/value pairs, the workloads selected for the run and the version of each preset test. Every
 * constructor does all the work through addCommonInfos. The first constructor hands the caller's
 * document and docRoot to the helper. The others give the helper only the root name, and the
 * result is read back with getDocument.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.BenchmarkRunContext;
import com.nornetec.booga.model.BenchmarkTest;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.util.VersionUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationInfoXmlBuilder {

	private final VersionUtil versionUtil;
	private final XmlGenerationHelper helper;
	
	public ApplicationInfoXmlBuilder(Document document, Element docRoot, BenchmarkRunContext benchmarkRunContext, VersionUtil versionUtil) {
		helper = new XmlGenerationHelper(document,docRoot,"application_info");
		this.versionUtil = versionUtil;
		addCommonInfos(benchmarkRunContext);
	}
	
	/**
	 * No VersionUtil is kept here, so the ui_version info is omitted.
	 */
	public ApplicationInfoXmlBuilder(BenchmarkRunContext benchmarkRunContext) {
		helper = new XmlGenerationHelper("application_info");
		versionUtil = null;
		addCommonInfos(benchmarkRunContext);
	}
	
	public ApplicationInfoXmlBuilder(BenchmarkRunContext benchmarkRunContext, VersionUtil versionUtil) {
		helper = new XmlGenerationHelper("application_info");
		this.versionUtil = versionUtil;
		addCommonInfos(benchmarkRunContext);
	}
	
	/**
	 * Output order is fixed: ui_version when present, then benchmark_test, selected_workloads and
	 * test_versions.
	 */
	private void addCommonInfos(BenchmarkRunContext benchmarkRunContext) {
		if (versionUtil != null)
			addUiVersionInfo();
		addBenchmarkTest(benchmarkRunContext);
		addSelectedWorkloads(benchmarkRunContext);
		addTestVersions();
	}
	
	private void addBenchmarkTest(BenchmarkRunContext benchmarkRunContext) {
		addInfo("benchmark_test",benchmarkRunContext.getBenchmarkTest().getPresetLetterName());
	}
	
	private void addUiVersionInfo() {
		addInfo("ui_version",versionUtil.getVersionName());
	}
	
	/**
	 * Each info is an info node with name and value children. BenchmarkXmlParser reads this shape
	 * back into its name-to-value map.
	 */
	private Element addInfo(String name, String value) {
		Element info = helper.addNodeUnderRoot("info");
		helper.addNode(info,"name",name);
		helper.addNode(info,"value",value);
		return info;
	}
	
	/**
	 * Writes one selected_workload per run, with only the workload name as an attribute. An empty
	 * run list leaves an empty selected_workloads element.
	 */
	private Element addSelectedWorkloads(BenchmarkRunContext benchmarkRunContext) {
		Element selectedWorkloads = helper.addNodeUnderRoot("selected_workloads");
		for(WorkloadRun workloadRun : benchmarkRunContext.getWorkloadRuns()) {
			Element selectedWorkload = helper.createElement("selected_workload");
			selectedWorkload.setAttribute("name", workloadRun.getWorkload().getName());
			selectedWorkloads.appendChild(selectedWorkload);
		}
		return selectedWorkloads;
	}
	
	private Element addTestVersions() {
		Element testVersions = helper.addNodeUnderRoot("test_versions");
		// Walks every BenchmarkTest constant, not only the one being run, so the versions of all
		// non-custom presets are recorded.
		for (BenchmarkTest test : BenchmarkTest.values())
		{
			// Skip the custom test.
			if(!test.isCustom())
			{
				Element testVersion = helper.createElement("test_version");
				testVersion.setAttribute("test", test.getPresetLetterName());
				testVersion.setAttribute("version", test.getVersion());
				testVersions.appendChild(testVersion);
			}
		}
		return testVersions;
	}
	
	public Document getDocument() {
		return helper.getDocument();
	}
}

/*
 * Builds the benchmark element of the result XML from a finished run. The root of each workload
 * run's result document is deep-copied into sets, with its names suffixed by the preset's score
 * id. The graphics, physics and overall scores from the run's ResultFormula then go into results.
 * Last, an application_info section is nested inside this same element, after sets and results.
 */
package com.nornetec.dmandroid.application.model.resultpackage;

import com.nornetec.dmandroid.application.util.VersionUtil;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.Preset;
import com.nornetec.dmandroid.workload.model.ResultFormula;
import com.nornetec.dmandroid.workload.model.WorkloadRun;
import com.nornetec.dmandroid.workload.model.WorkloadStatus;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BenchmarkSection extends SectionBase {

	private ApplicationInfoSection applicationInfoSection;

	public BenchmarkSection(Document doc, Element docRoot, BenchmarkRunContext benchmarkRunContext, VersionUtil versionUtil) {
		super(doc, docRoot, "benchmark");

		Element setsNode = addNode(theRoot, "sets");

		for (WorkloadRun workloadRun : benchmarkRunContext.getWorkloadRuns()) {
			// The clone still belongs to the workload's own Document, so adoptNode must move it
			// into doc first; appendChild would otherwise throw a WRONG_DOCUMENT_ERR DOMException.
			Node clonedSetNode = workloadRun.getWorkloadResult().getResultXml().getDocumentElement().cloneNode(true);
			convertWorkloadAndSetNamesAccordingToPreset((Element) clonedSetNode, benchmarkRunContext.getBenchmarkTest().getPreset());
			doc.adoptNode(clonedSetNode);
			setsNode.appendChild(clonedSetNode);
		}

		Element resultsNode = addNode(theRoot, "results");
		ResultFormula resultFormula = benchmarkRunContext.getResultFormula();
		// All three scores are written with status OK, whatever the status of each workload.
		addResult(doc, resultsNode, WorkloadStatus.OK, resultFormula.getGraphicsScoreId(), resultFormula.getGraphicsScore());
		addResult(doc, resultsNode, WorkloadStatus.OK, resultFormula.getPhysicsScoreId(), resultFormula.getPhysicsScore());
		addResult(doc, resultsNode, WorkloadStatus.OK, resultFormula.getOverallScoreId(), resultFormula.getOverallScore());

		applicationInfoSection = new ApplicationInfoSection(doc, theRoot,
			benchmarkRunContext,versionUtil);
	}

	@Deprecated
	private void convertWorkloadAndSetNamesAccordingToPreset(Element clonedElement, Preset preset) {

		// getElementsByTagName searches all descendants in document order, so item(0) is the first
		// name anywhere in the set. For example, the text GT1 with score id X becomes GT1X.
		NodeList nodeList = clonedElement.getElementsByTagName("name");
		if (nodeList.getLength() > 0) {
			nodeList.item(0).setTextContent(nodeList.item(0).getTextContent() + preset.getScoreId());
		}

		NodeList workloadsElements = clonedElement.getElementsByTagName("workloads");
		if (workloadsElements.getLength() > 0) {
			// Only the first workloads element is visited. Within it, the first name descendant of
			// each workload gets the same suffix.
			NodeList workloads = ((Element)workloadsElements.item(0)).getElementsByTagName("workload");

			for (int i = 0; i < workloads.getLength(); i++) {
				NodeList workloadNames = ((Element)workloads.item(i)).getElementsByTagName("name");
				if (workloadNames.getLength() > 0) {
					Element workloadName = (Element)workloadNames.item(0);
					workloadName.setTextContent(workloadName.getTextContent() + preset.getScoreId());
				}
			}
		}
	}

	private void addResult(Document document, Element resultsNode, WorkloadStatus status,
		String name, int value) {
		Element resultElem = addNode(resultsNode, "result");
		Element setName = document.createElement("name");
		setName.appendChild(document.createTextNode(name));
		resultElem.appendChild(setName);

		Element primaryResult = document.createElement("value");
		// The unit attribute is always written, but left empty.
		primaryResult.setAttribute("unit", "");
		primaryResult.appendChild(document.createTextNode(String.valueOf(value)));
		resultElem.appendChild(primaryResult);

		Element statusElem = document.createElement("status");
		// The status element carries both the numeric code, as an attribute, and the enum
		// constant's name, as text, for example OK.
		statusElem.setAttribute("code", Integer.toString(status.getCodeNumber()));
		statusElem.appendChild(document.createTextNode(status.name()));
		resultElem.appendChild(statusElem);
	}

	public ApplicationInfoSection getApplicationInfoSection() {
		return applicationInfoSection;
	}

}

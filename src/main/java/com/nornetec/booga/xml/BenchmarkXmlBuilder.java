/*
 * Assembles the full benchmark result document: application_info, then a sets section with one set
 * per workload run, then a results section with the final scores. Both constructors build all
 * three sections in that order, and getDocument returns the finished tree. The application info
 * and each set are built in their own documents by ApplicationInfoXmlBuilder and SetXmlBuilder.
 * Their root elements are then appended through the helper's cross-document methods.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.BenchmarkRunContext;
import com.nornetec.booga.model.FinalResult;
import com.nornetec.booga.model.ResultFormula;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.util.VersionUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BenchmarkXmlBuilder {
	
	private final BenchmarkRunContext bmRunContext;
	private final XmlGenerationHelper helper = new XmlGenerationHelper("benchmark");
	private final VersionUtil versionUtil;
	
	/**
	 * With no VersionUtil, the application info carries no ui_version entry.
	 */
	public BenchmarkXmlBuilder(BenchmarkRunContext bmRunContext) {
		this.bmRunContext = bmRunContext;
		this.versionUtil = null;
		addApplicationInfo();
		addWorkloadSets();
		addFinalResults();
	}
	
	public BenchmarkXmlBuilder(BenchmarkRunContext bmRunContext, VersionUtil versionUtil) {
		this.bmRunContext = bmRunContext;
		this.versionUtil = versionUtil;
		addApplicationInfo();
		addWorkloadSets();
		addFinalResults();
	}
	
	private void addApplicationInfo() {
		ApplicationInfoXmlBuilder appInfoBuilder = new ApplicationInfoXmlBuilder(bmRunContext,versionUtil);
		helper.appendElementUnderRootFromAnotherDocument(appInfoBuilder.getDocument().getDocumentElement());
	}
	
	private void addWorkloadSets() {
		Element setsNode = helper.addNodeUnderRoot("sets");
		// Sets follow the order of the context's workload runs.
		for(WorkloadRun workloadRun : bmRunContext.getWorkloadRuns()) {
			SetXmlBuilder builder = new SetXmlBuilder(workloadRun);
			helper.appendChildFromAnotherDocument(setsNode,builder.getDocument().getDocumentElement());
		}
	}
	
	private void addFinalResults() {
		Element resultsNode = helper.addNodeUnderRoot("results");
		ResultFormula resultFormula = bmRunContext.getResultFormula();
		// Writes one result per entry in the formula's result map, in that map's iteration order.
		for(FinalResult result : resultFormula.getResults().values()) {
			addResult(resultsNode,result);
		}
	}
	
	/**
	 * Each result holds the score key's short name and the score under a value element with an
	 * empty unit attribute. The status is written as a numeric code attribute with the status name
	 * as text.
	 */
	private void addResult(Element resultsNode, FinalResult result) {
		Element resultElem = helper.addNode(resultsNode,"result");
		Element setName = helper.addNode(resultElem,"name");
		helper.addTextNode(setName,result.getBenchmarkScoreKey().getShortName());
		Element primaryResult = helper.addNode(resultElem,"value");
		primaryResult.setAttribute("unit","");
		helper.addTextNode(primaryResult, String.valueOf(result.getScore()));
		Element statusElem = helper.addNode(resultElem,"status");
		statusElem.setAttribute("code", Integer.toString(result.getStatus().getCodeNumber()));
		helper.addTextNode(statusElem, String.valueOf(result.getStatus().name()));
	}
	
	public Document getDocument() {
		return helper.getDocument();
	}
}

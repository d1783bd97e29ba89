/*
 * Turns one WorkloadRun into a standalone XML document rooted at set, holding the workload's name,
 * settings and result. The constructor copies the needed values from the run and its result, then
 * generateXml builds the tree in a fresh DOM document, which getDocument returns. The set wraps a
 * single workload element. Its settings come from a separate document built by
 * WorkloadSettingsXmlBuilder.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.Workload;
import com.nornetec.booga.model.WorkloadResult;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.model.WorkloadStatus;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetXmlBuilder {

	private Document document;
	private final WorkloadStatus status;
	private final Vector<Float> fpsLog;
	private final float averageFps;
	private final WorkloadSettings settings;
	private final Workload workload;
	private final String errorMessage;
	
	public SetXmlBuilder(WorkloadRun workloadRun) {
		WorkloadResult result = workloadRun.getWorkloadResult();
		this.status = result.getWorkloadStatus();
		this.fpsLog = result.getFpsLog();
		this.averageFps = result.getAverageFps();
		this.settings = workloadRun.getWorkloadSettings();
		this.workload = workloadRun.getWorkload();
		this.errorMessage = result.getErrorMessage();
		generateXml();
	}

	public Document getDocument() {
		return document;
	}
	
	private void generateXml() {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Parser configuration failure is rethrown unchecked, so constructing this builder can
			// throw a RuntimeException.
			throw new RuntimeException("Building result xml", e);
		}
		document = db.newDocument();
		Element set = document.createElement("set");
		document.appendChild(set);
		Element setName = document.createElement("name");
		// The set and its only workload both carry the workload name. SetXmlParser resolves the
		// workload from the set-level name.
		setName.appendChild(document.createTextNode(workload.getName()));
		set.appendChild(setName);
		Element workloads = document.createElement("workloads");
		set.appendChild(workloads);
		Element workloadElement = document.createElement("workload");
		workloads.appendChild(workloadElement);
		Element workloadName = document.createElement("name");
		workloadName.appendChild(document.createTextNode(workload.getName()));
		workloadElement.appendChild(workloadName);
		
		WorkloadSettingsXmlBuilder settingsBuilder = new WorkloadSettingsXmlBuilder(settings);
		Element settingsElement = settingsBuilder.getSettingsElement();
		// The settings element belongs to another document, so it is deep-cloned and adopted
		// before appending. Appending a foreign node directly would raise a DOM
		// WRONG_DOCUMENT_ERR.
		Node clonedSettings = settingsElement.cloneNode(true);
		document.adoptNode(clonedSettings);
		workloadElement.appendChild(clonedSettings);
		
		Element results = document.createElement("results");
		workloadElement.appendChild(results);
		Element result = document.createElement("result");
		results.appendChild(result);
		Element primaryResult = document.createElement("primary_result");
		primaryResult.setAttribute("unit", "fps");
		// Written with Float.toString, so 59.5f becomes "59.5", which SetXmlParser reads back with
		// Float.parseFloat.
		primaryResult.appendChild(document.createTextNode(Float.toString(averageFps)));
		result.appendChild(primaryResult);
		// With no status, no status element is written. Otherwise the code attribute is set, and
		// the text is the error message if it is non-empty, or the status name for OK. A non-OK
		// status with no message gets an empty element.
		if (status != null) {
			Element statusElem = document.createElement("status");
			statusElem.setAttribute("code", Integer.toString(status.getCodeNumber()));
			result.appendChild(statusElem);
			if(errorMessage.length() != 0) {
				statusElem.appendChild(document.createTextNode(errorMessage));
			}
			else if (status == WorkloadStatus.OK) {
				statusElem.appendChild(document.createTextNode(status.name()));
			}
		}
		
		// fps_log, with its interval attribute taken from the settings, is written only when at
		// least one sample was logged.
		if(fpsLog.size() > 0) {
			Element fpsLogValues = document.createElement("fps_log");
			fpsLogValues.setAttribute("interval", Integer.toString(settings.getFpsLogInterval()));
			for (Float fps : fpsLog) {
				Element fpsResult = document.createElement("fps");
				fpsResult.appendChild(document.createTextNode(fps.toString()));
				fpsLogValues.appendChild(fpsResult);
			}
			result.appendChild(fpsLogValues);
		}
	}
}

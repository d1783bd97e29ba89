/*
 * Builds an in-memory DOM report for one finished workload run: a set element named after the
 * workload, holding one workload with its settings and a result with the status, the average fps
 * and any logged fps samples. The constructor creates an empty document and fills it at once
 * through generateXml, so getDocument returns the finished tree right after construction. The
 * settings subtree comes from WorkloadSettingsXmlBuilder's own document and is copied in.
 */
package com.nornetec.dmandroid.workload.xml;

import com.nornetec.dmandroid.workload.model.WorkloadEnum;
import com.nornetec.dmandroid.workload.model.WorkloadSettingId;
import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.model.WorkloadStatus;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResultXmlBuilder {

	private final WorkloadStatus status;
	private final float averageFps;
	private final WorkloadSettings settings;
	private final Vector<Float> fpsLog;
	private Document document;

	public ResultXmlBuilder(WorkloadStatus status, WorkloadSettings settings,
			float averageFps, Vector<Float> fpsLog) {
		this.status = status;
		this.averageFps = averageFps;
		this.settings = settings;
		this.fpsLog = fpsLog;

		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Building result xml", e);
		}
		document = documentBuilder.newDocument();

		// generateXml reads every field, so it must stay after the assignments above.
		generateXml();
	}

	public Document getDocument() {
		return document;
	}

	private void generateXml() {
		// Don't want to enumerate all workloads here.
		WorkloadEnum workloadEnum = WorkloadEnum.getByConfigXmlPath(settings
				.getStringSetting(WorkloadSettingId.CONFIG_XML_PATH));

		Element set = document.createElement("set");
		document.appendChild(set);

		Element setName = document.createElement("name");
		setName.appendChild(document.createTextNode(workloadEnum.getNameInternal()));
		set.appendChild(setName);

		Element workloads = document.createElement("workloads");
		set.appendChild(workloads);

		Element workload = document.createElement("workload");
		workloads.appendChild(workload);

		Element workloadName = document.createElement("name");
		workloadName.appendChild(document.createTextNode(workloadEnum.getNameInternal()));
		workload.appendChild(workloadName);

		WorkloadSettingsXmlBuilder settingsFormatter = new WorkloadSettingsXmlBuilder(settings);

		Node settingsElement = settingsFormatter.getSettingsElement();

		// getSettingsElement is in another document, clone and adopt it into
		// this document
		settingsElement = settingsElement.cloneNode(true);
		document.adoptNode(settingsElement);

		workload.appendChild(settingsElement);

		Element results = document.createElement("results");
		workload.appendChild(results);

		Element result = document.createElement("result");
		results.appendChild(result);

		Element statusElem = document.createElement("status");
		// The status is written twice: its numeric code as the code attribute and status.name() as
		// the element text.
		statusElem.setAttribute("code", Integer.toString(status.getCodeNumber()));
		statusElem.appendChild(document.createTextNode(status.name()));
		result.appendChild(statusElem);

		Element primaryResult = document.createElement("primary_result");
		primaryResult.setAttribute("unit", "fps");
		// Float.toString writes 59.5f as "59.5" and 60f as "60.0", text that ResultXmlParser later
		// reads back with Float.parseFloat.
		primaryResult.appendChild(document.createTextNode(Float.toString(averageFps)));
		result.appendChild(primaryResult);

		// An empty fps log leaves out the fps_log element entirely; with samples 58.5 and 60.0 the
		// output is an fps_log carrying the settings' log interval and two fps children in log
		// order.
		if (fpsLog.size() > 0) {
			Element fpsLogValues = document.createElement("fps_log");
			fpsLogValues.setAttribute("interval",
					Integer.toString(settings.getFpsLogInterval()));

			Iterator<Float> fpsIterator = fpsLog.iterator();
			while (fpsIterator.hasNext()) {
				Element fpsResult = document.createElement("fps");
				fpsResult.appendChild(document.createTextNode(fpsIterator.next().toString()));
				fpsLogValues.appendChild(fpsResult);
			}
			result.appendChild(fpsLogValues);
		}
	}
}

/*
 * Reads a set element back into a WorkloadRun, from either an XML string or an already parsed
 * element. Both constructors run parse, which resolves the workload from the set's name and reads
 * its settings with WorkloadSettingsXmlParser. It then takes the status and primary fps from the
 * results/result element when present. If that element is absent, the status stays UNKNOWN, the
 * message stays empty and the fps stays 0. getWorkloadRun builds a new WorkloadRunImpl from the
 * stored parts on each call.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.Workload;
import com.nornetec.booga.model.WorkloadEnum;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.model.WorkloadStatus;
import com.nornetec.booga.model.impl.WorkloadResultImpl;
import com.nornetec.booga.model.impl.WorkloadRunImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class SetXmlParser {
	
	private Document document;
	private Workload workload;
	private WorkloadSettings settings;
	private WorkloadResultImpl result;
	private WorkloadStatus resultStatus = WorkloadStatus.UNKNOWN;
	private String resultErrorMessage = "";
	private float resultFps;
	private Element workloadsElement;
	private Element workloadElement;
	private Element nameElement;
	private Element resultsElement;
	private Element resultElement;
	private Element element;
	
	public SetXmlParser(String xmlString) {
		document = XmlUtil.stringToDocument(xmlString);
		parse();
	}
	
	/**
	 * document stays null on this path, which is how parse chooses this element as the root.
	 */
	public SetXmlParser(Element element) {
		this.element = element;
		parse();
	}
	
	private void parse() {
		Element root = null;
		if (document != null) {
			root = document.getDocumentElement();
		} else {
			root = element;
		}
		// name and workloads are fetched with the get variant, while results and result below use
		// the find variant and are checked for null.
		nameElement = XmlUtil.getSingleChildElementByName(root, "name");
		workloadsElement = XmlUtil.getSingleChildElementByName(root, "workloads");
		workloadElement = XmlUtil.getSingleChildElementByName(workloadsElement, "workload");
		workloadElement = XmlUtil.getSingleChildElementByName(workloadsElement, "workload");
		workload = WorkloadEnum.getByWorkloadName(nameElement.getTextContent());
		WorkloadSettingsXmlParser settingsParser = new WorkloadSettingsXmlParser(workloadElement, workload);
		settings = settingsParser.getSettings();
		// Defaults are reset before reading, so a result without status or primary_result keeps
		// UNKNOWN, an empty message and 0 fps.
		resultStatus = WorkloadStatus.UNKNOWN;
		resultErrorMessage = "";
		resultFps = 0.0f;
		resultsElement = XmlUtil.findSingleChildElementByName(workloadElement, "results");
		if (resultsElement != null) {
			resultElement = XmlUtil.findSingleChildElementByName(resultsElement, "result");
			if (resultElement != null) {
				NodeList resultElementContents = resultElement.getChildNodes();					
				for(int i = 0; i < resultElementContents.getLength(); i++) {
					Node resultNode = resultElementContents.item(i);
					if(resultNode.getNodeName().equals("status")) {
						int codeNumber = Integer.parseInt(resultNode.getAttributes().getNamedItem("code").getTextContent());
						resultStatus = WorkloadStatus.getByCodeNumber(codeNumber);
						// The status text is kept as the error message only for non-OK codes. OK
						// leaves the message empty even though SetXmlBuilder wrote the status name
						// there.
						if(WorkloadStatus.OK != resultStatus) {
							resultErrorMessage = resultNode.getTextContent();
						}
					}
					else if (resultNode.getNodeName().equals("primary_result")) {
						// The fps is read from primary_result text; its unit attribute is not
						// checked.
						resultFps = Float.parseFloat(resultNode.getTextContent());
					}
				}
			}
		}
		result = new WorkloadResultImpl(resultStatus, resultErrorMessage, resultFps, null);
	}
	
	public WorkloadRun getWorkloadRun() {
		return new WorkloadRunImpl(workload, settings, result);
	}
}

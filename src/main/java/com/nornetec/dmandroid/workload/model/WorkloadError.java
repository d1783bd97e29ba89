/*
 * Result of a failed workload: keeps the parsed result XML and an error message and reports zero
 * FPS.
 */
package com.nornetec.dmandroid.workload.model;

import com.nornetec.dmandroid.workload.xml.ResultXmlParser;
import com.nornetec.arielle.util.XmlUtil;

import org.w3c.dom.Document;

/**
 * Workload error.
 */
public class WorkloadError implements WorkloadResult {

	private final Document resultXml;
	private final String errorMessage;

	/**
	 * The XML is parsed at construction, so a parse failure happens here, not when it is read.
	 */
	public WorkloadError(String xml, String errorMessage) {
		ResultXmlParser parser = new ResultXmlParser(xml);

		parser.parse();
		resultXml = parser.getDocument();
		this.errorMessage = errorMessage;
	}

	@Override
	public String getAverageFpsString() {
		// Failures count as 0 FPS, which ResultFormula clamps to its minimum.
		return "0";
	}

	@Override
	public float getAverageFps() {
		return 0;
	}

	@Override
	public String getResultXmlString() {
		return XmlUtil.documentToString(resultXml);
	}

	@Override
	public Document getResultXml() {
		return resultXml;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
}

/*
 * Turns a result XML string into a DOM document at construction; parse then reads the first
 * primary_result element's text as the average fps, which stays 0 if parse is never called or no
 * such element exists.
 */
package com.nornetec.dmandroid.workload.xml;

import com.nornetec.arielle.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ResultXmlParser {

	private float averageFps = 0;
	private final Document document;

	public ResultXmlParser(String xmlString) {

		document = XmlUtil.stringToDocument(xmlString);
	}

	public void parse() {
		NodeList results = document.getDocumentElement().getElementsByTagName("primary_result");
		if (results.getLength() > 0) {
			averageFps = Float.parseFloat(results.item(0).getTextContent());
		}
	}

	public float getAverageFps() {
		return averageFps;
	}

	public Document getDocument() {
		return document;
	}

}

/*
 * Reads a benchmark XML string back into a BenchmarkRunContext, reversing the shape
 * BenchmarkXmlBuilder writes. The constructor parses the string and runs parse, which first
 * gathers application_info name/value pairs into a map. It creates the context from the
 * benchmark_test entry, then converts each set element into a WorkloadRun through SetXmlParser.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.BenchmarkRunContext;
import com.nornetec.booga.model.BenchmarkTest;
import com.nornetec.booga.model.impl.BenchmarkRunContextImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class BenchmarkXmlParser {

	private Document document;
	private BenchmarkRunContext benchmarkRunContext;
	
	public BenchmarkXmlParser(String xmlString) {
		document = XmlUtil.stringToDocument(xmlString);
		parse();
	}
	
	private void parse() {
		Element root = document.getDocumentElement();
		Map<String,String> infoMap = new HashMap<String, String>();
		// Reads only the first application_info found under the root, and only its direct info
		// children. Text and whitespace nodes fail the name check and are skipped.
		NodeList infoList = root.getElementsByTagName("application_info").item(0).getChildNodes();
		for (int i=0; i < infoList.getLength(); i++) {
			Node infoNode = infoList.item(i);
			if (infoNode.getNodeName().equals("info")) {
				NodeList nodeChildren = infoNode.getChildNodes();
				Node name = null;
				Node value = null;
				for (int j=0; j < nodeChildren.getLength(); j++) {
					Node nameOrValue = nodeChildren.item(j);
					if (nameOrValue.getNodeName().equals("name")) {
						name = nameOrValue;
					} else if (nameOrValue.getNodeName().equals("value")) {
						value = nameOrValue;
					}
				}
				// An info lacking name or value aborts the whole parse. A repeated name keeps the
				// later value, because put overwrites.
				if (name == null || value == null) {
					throw new ParseException("Error parsing benchmark xml. Application info is malformed.");
				}
				infoMap.put(name.getTextContent(), value.getTextContent());
			}
		}
		BenchmarkTest benchmarkTest = BenchmarkTest.getByName(infoMap.get("benchmark_test"));
		benchmarkRunContext = new BenchmarkRunContextImpl(benchmarkTest);
		// getElementsByTagName searches all descendants in document order, so runs are added in
		// the order their sets appear.
		NodeList sets = root.getElementsByTagName("set");
		for (int i=0; i < sets.getLength(); i++) {
			Element setElement = (Element) sets.item(i);
			if (setElement.getNodeName().equals("set")) {
				SetXmlParser setXMLParser = new SetXmlParser(setElement);
				benchmarkRunContext.getWorkloadRuns().add(setXMLParser.getWorkloadRun());
			}
		}
	}
	
	public BenchmarkRunContext getBenchmarkRunContext() {
		return benchmarkRunContext;
	}
}

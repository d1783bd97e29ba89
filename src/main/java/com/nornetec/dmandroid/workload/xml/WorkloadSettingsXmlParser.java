/*
 * Turns a settings XML string into WorkloadSettings: parse reads each name/value setting pair and
 * the image dump times into a fresh WorkloadSettingsBuilder, and getSettings builds the result
 * from it. parse must run before getSettings, because the builder only exists once parse has run.
 */
package com.nornetec.dmandroid.workload.xml;

import com.nornetec.dmandroid.workload.model.WorkloadSettingId;
import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.model.WorkloadSettingsBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WorkloadSettingsXmlParser {
	private WorkloadSettingsBuilder builder;
	private String xmlString;

	public WorkloadSettingsXmlParser(String xmlString) {
		this.xmlString = xmlString;
	}

	/**
	 * Each call starts a new builder, so values from an earlier parse are dropped.
	 */
	public void parse() {
		builder = new WorkloadSettingsBuilder();

		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			final Document document = documentBuilder.parse(new InputSource(new StringReader(
					xmlString)));

			// Every setting element anywhere in the document is read.
			Element root = document.getDocumentElement();

			NodeList results = root.getElementsByTagName("setting");
			for (int i = 0; i < results.getLength(); i++) {
				parseSetting(results.item(i));
			}

			NodeList dumpElements = root.getElementsByTagName("image_dump_time");
			Vector<Float> imageDumpTimes = new Vector<Float>();
			for (int i = 0; i < dumpElements.getLength(); i++) {
				// Text that is not a float makes Float.valueOf throw NumberFormatException, which
				// escapes unwrapped because only the three parser exceptions below are caught.
				String value = ((Element) dumpElements.item(i)).getTextContent();
				imageDumpTimes.addElement(Float.valueOf(value));
			}
			// Dump times are sorted ascending whatever their document order; 5.0 then 1.5 becomes
			// [1.5, 5.0].
			Collections.sort(imageDumpTimes);
			builder.setImageDumpTimes(imageDumpTimes);

		} catch (IOException e) {
			throw new RuntimeException("Parsing settings xml", e);
		} catch (SAXException e) {
			throw new RuntimeException("Parsing settings xml", e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Parsing settings xml", e);
		}

	}

	public WorkloadSettings getSettings() {
		return builder.build();
	}

	/**
	 * Only direct children are inspected, and their tag names are matched case-insensitively,
	 * unlike the case-sensitive "setting" lookup in parse. The first name child and the first
	 * value child win, and a setting missing either one is skipped without error.
	 */
	private void parseSetting(Node node) {
		NodeList children = node.getChildNodes();

		String name = null;
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE
					&& children.item(i).getNodeName().compareToIgnoreCase("name") == 0) {
				name = ((Element) children.item(i)).getTextContent();
				break;
			}
		}

		if (name != null) {
			String value = null;
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE
						&& children.item(i).getNodeName().compareToIgnoreCase("value") == 0) {
					value = ((Element) children.item(i)).getTextContent();
					break;
				}
			}
			if (value != null) {
				// The name is resolved to a setting id, and the value is handed over as raw text
				// for the builder to convert.
				WorkloadSettingId id = WorkloadSettingId.findByXmlElementName(name);

				builder.setSettingFromXmlString(id, value);
			}
		}
	}
}

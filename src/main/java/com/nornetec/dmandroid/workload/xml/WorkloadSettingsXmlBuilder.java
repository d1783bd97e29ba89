/*
 * Builds a standalone DOM document of the form benchmark/settings, with one setting element per
 * entry of the settings list, in list order, each holding a name and a value child. Further pairs
 * can be appended afterwards with addSetting. getSettingsElement hands out the live settings
 * element of this document, so a caller placing it in another document has to clone and adopt it,
 * as ResultXmlBuilder does.
 */
package com.nornetec.dmandroid.workload.xml;

import com.nornetec.dmandroid.workload.model.WorkloadSetting;
import com.nornetec.dmandroid.workload.model.WorkloadSettings;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkloadSettingsXmlBuilder {

	private final Document document;
	private final Element benchmarkElement;
	private final Element settingsElement;
	private final WorkloadSettings mSettings;

	public WorkloadSettingsXmlBuilder(WorkloadSettings settings) {
		mSettings = settings;
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		document = documentBuilder.newDocument();

		benchmarkElement = document.createElement("benchmark");
		document.appendChild(benchmarkElement);

		settingsElement = document.createElement("settings");
		benchmarkElement.appendChild(settingsElement);

		for (WorkloadSetting setting : mSettings.getSettingsList()) {
			settingsElement.appendChild(createSetting(document, setting.getXmlElementName(),
					setting.getXmlValueString()));
		}
	}

	/**
	 * Appends one more setting after those of the settings list.
	 */
	public void addSetting(String name, String value) {
		settingsElement.appendChild(createSetting(document, name, value));
	}

	/**
	 * Creates the element in the given document without attaching it, so the caller must append
	 * it; the name child is always placed before the value child.
	 */
	private Element createSetting(Document document, String name, String value) {
		Element setting = document.createElement("setting");

		Element nameElement = document.createElement("name");
		nameElement.appendChild(document.createTextNode(name));

		Element valueElement = document.createElement("value");
		valueElement.appendChild(document.createTextNode(value));

		setting.appendChild(nameElement);
		setting.appendChild(valueElement);

		return setting;
	}

	public Document getDocument() {
		return document;
	}

	public Element getSettingsElement() {
		return settingsElement;
	}
}

/*
 * Writes a WorkloadSettings into a new DOM document shaped as benchmark/settings. Each entry of
 * getSettingsList becomes one setting element with name and value children, taken from the
 * setting's XML element name and value string. The constructor does all the building. Callers take
 * either the whole document or only the settings element, which SetXmlBuilder clones into its own
 * document.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.WorkloadSetting;
import com.nornetec.booga.model.WorkloadSettings;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkloadSettingsXmlBuilder {

	private final WorkloadSettings mSettings;
    private final Document document;
    private final Element benchmarkElement;
    private final Element settingsElement;
    		    
    
    public WorkloadSettingsXmlBuilder(WorkloadSettings workloadSettings) {
        mSettings = workloadSettings;

        // Create a Document
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        final DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure leaves the constructor as an unchecked exception.
            throw new RuntimeException(e);
        }
        document = db.newDocument();
        
        benchmarkElement = document.createElement("benchmark");
        document.appendChild(benchmarkElement);
        settingsElement = document.createElement("settings");
        benchmarkElement.appendChild(settingsElement);

        

        // Settings are written in list order. An empty list leaves an empty settings element under
        // benchmark.
        for(WorkloadSetting setting : mSettings.getSettingsList()) {
            settingsElement.appendChild(createSetting(document, setting.getXmlElementName(), setting.getXmlValueString()));
        }
    }
    
    /**
     * Builds a setting node in the given document, which is the same one held in the field. The
     * node is returned detached and the caller appends it.
     */
    private Element createSetting(Document document,  String name, String value) {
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

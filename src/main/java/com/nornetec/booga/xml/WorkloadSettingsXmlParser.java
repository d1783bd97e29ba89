/*
 * Reads workload settings from an XML string, a DOM Document or an Element, and turns each setting
 * entry into a value on a WorkloadSettingsBuilder tied to the given workload. Every constructor
 * stores its source and then parses at once, so the fields must be set before parse runs, and
 * getSettings only builds from what was already collected.
 */
package com.nornetec.booga.xml;

import com.nornetec.booga.model.Workload;
import com.nornetec.booga.model.WorkloadSettingId;
import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.model.WorkloadSettingsBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkloadSettingsXmlParser {
    private WorkloadSettingsBuilder builder;
    private final Workload workload;
    private final Element element;
    private final Document document;
    
    
    public WorkloadSettingsXmlParser(String xmlString, Workload workload) {
        this.workload = workload;
        this.element = null;
        document = XmlUtil.stringToDocument(xmlString);
        parse();
    }
    
    public WorkloadSettingsXmlParser(Document document, Workload workload) {
        this.workload = workload;
        this.element = null;
        this.document = document;
        parse();
    }
    
    public WorkloadSettingsXmlParser(Element element, Workload workload) {
        this.workload = workload;
        this.element = element;
        document = null;
        parse();
    }
    
    /**
     * The document's root is preferred, and the element is used only when no document is set; a
     * fresh builder is made on each call.
     */
    private void parse() {
        builder = new WorkloadSettingsBuilder(workload);
        Element root = null;
        
        if(document != null) {
            root = document.getDocumentElement();
        }
        else if(element != null) {
            root = element;
        }
        
        for(Element elem : XmlUtil.getElementChildrenByName(
                XmlUtil.getSingleChildElementByName(root, "settings"), "setting")) {
            parseSetting(elem);
        }
    }
    
    /**
     * Calls build on the stored builder each time, so repeated calls build again from the same
     * parsed values.
     */
    public WorkloadSettings getSettings() {
        return builder.build();
    }
    
    private void parseSetting(Element node) {
        String name = XmlUtil.getSingleChildElementByName(node, "name").getTextContent();
        if(name != null) {
            String value = XmlUtil.getSingleChildElementByName(node, "value").getTextContent();
            // A setting is applied only when both name and value text are present; the name is
            // mapped to a setting id before the raw value string is handed to the builder.
            if(value != null) {
                WorkloadSettingId id = WorkloadSettingId.findByXmlElementName(name);
                builder.setSettingFromXmlString(id, value);
            }
        }
    }
}

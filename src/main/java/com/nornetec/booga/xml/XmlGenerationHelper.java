/*
 * Builds a DOM tree through one Document and one root element, either a new document whose root is
 * that element or an existing document where the element is added under a given parent. The
 * addNode variants create named elements under the root or a given parent, and nodes from other
 * documents are copied in by deep clone and adoption.
 */
package com.nornetec.booga.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlGenerationHelper {
    
    public final Document doc;
    public final Element theRoot; 
    
    /**
     * docRoot must belong to doc, or appending the new element fails under DOM rules.
     */
    public XmlGenerationHelper(Document doc, Element docRoot, String rootName) {
        this.doc = doc;
        
        theRoot = doc.createElement(rootName);
        docRoot.appendChild(theRoot);
    }
    
    public XmlGenerationHelper(String rootName) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // The checked configuration error is rethrown unchecked, so callers need no handler.
            throw new RuntimeException(e);
        }
        this.doc = documentBuilder.newDocument();
        theRoot = doc.createElement(rootName);
        doc.appendChild(theRoot);
    }
    
    public Element addNode(Element parent, String name, Object data) {
        Element element = doc.createElement(name);
        // String.valueOf turns null into the text null, so null data, an empty string or any
        // casing of null leaves the element empty, while 42 gives the text 42.
        String strData = String.valueOf(data);
        if (strData.length() > 0 && !strData.equalsIgnoreCase("null")) {
            element.setTextContent(strData);
        }
        parent.appendChild(element);
        return element;
    }

    public Node appendChildFromAnotherDocument(Node parent, Node sourceFromAnotherDocument){
    	// The deep clone leaves the source untouched, and adoption moves the copy into this
    	// document, since DOM refuses to append a node owned by another document.
    	Node node = sourceFromAnotherDocument.cloneNode(true); 
    	doc.adoptNode(node);
        parent.appendChild(node);
        return node;
    }
    
    public Element addNode(String name, Object data) {
        return addNode(theRoot, name, data);
    }
    
    public Element addNodeUnderRoot(String name) {
    	return addNode(theRoot, name, null);
    }
    
    public Element addNode(Element parent, String name) {
        return addNode(parent, name, null);
    }
    
    public void addTextNode(Element parent, String text) {
        parent.appendChild(doc.createTextNode(text));
    }
    
    public Element getRoot() {
        return theRoot;
    }
    
    public Element createElement(String name){
    	return doc.createElement(name);
    }
    
    public Document getDocument() {
        return doc;
    }
    
    public Node appendElementUnderRootFromAnotherDocument(Element elementFromAnotherDocument){
    	return appendChildFromAnotherDocument(theRoot, elementFromAnotherDocument);
    }
}

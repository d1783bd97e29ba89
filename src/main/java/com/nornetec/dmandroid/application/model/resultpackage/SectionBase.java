/*
 * Base for the XML result sections. Each section creates one named element under the document root
 * and adds children to it through the addNode helpers.
 */
package com.nornetec.dmandroid.application.model.resultpackage;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SectionBase {
	protected Document doc = null;
	protected Element theRoot = null;
	private static final String TAG = "DocumentBase";

	public SectionBase(Document doc, Element docRoot, String rootName) {
		// Any failure is only logged, which can leave theRoot null, so a later addNode call
		// without an explicit parent would then fail.
		try {
			this.doc = doc;

			theRoot = doc.createElement(rootName);
			docRoot.appendChild(theRoot);

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	protected Element addNode(Element parent, String name, Object data) {
		Element element = doc.createElement(name);

		// String.valueOf turns null into the text "null". So null, an empty string and any value
		// spelling null in any case, such as NULL, all produce an empty element.
		String strData = String.valueOf(data);

		// do not add the data if null
		if (strData.length() > 0 && !strData.equalsIgnoreCase("null")) {
			element.setTextContent(strData);
		}
		parent.appendChild(element);
		return element;
	}

	protected Element addNode(String name, Object data) {
		return addNode(theRoot, name, data);
	}

	protected Element addNode(String name) {
		return addNode(theRoot, name, null);
	}

	protected Element addNode(Element parent, String name) {
		return addNode(parent, name, null);
	}

	public Element getRoot() {
		return theRoot;
	}

}

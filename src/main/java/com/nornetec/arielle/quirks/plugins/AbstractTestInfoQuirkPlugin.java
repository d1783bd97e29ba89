/*
 * Gives subclasses one way to reach test_info, so repeated calls reuse the same element instead of
 * adding another.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A QuirkPlugin that writes into benchmark/test_info.
 */
public abstract class AbstractTestInfoQuirkPlugin implements QuirkPlugin {

  /**
   * The test_info child of the benchmark element, appended if there is none.
   */
  protected Element findOrCreateTestInfoNode(Document document, Element benchmarkNode) {
    Element testInfoNode = XmlUtil.findSingleChildElement(benchmarkNode, "test_info");
    if (testInfoNode == null) {
      // The new element is appended as the last child and returned, so the caller writes into it
      // whether it was found or created.
      testInfoNode = document.createElement("test_info");
      benchmarkNode.appendChild(testInfoNode);
    }
    return testInfoNode;
  }
}

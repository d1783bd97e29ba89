/*
 * Static helpers shared by the si wrappers; element lookups go to XmlUtil, and child lists are
 * copied into immutable lists.
 */
package com.nornetec.arielle.model.si;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.util.XmlUtil;

import org.w3c.dom.Element;

/**
 * Reads the system info XML: each value is the text of a child element named after it in lower
 * case with underscores, e.g. card_name for getCardName.
 */
final class XmlModels {

  private XmlModels() {
  }

  /**
   * The text of the child, or null if the parent or the child is missing.
   */
  static String text(Element parent, String name) {
    Element child = child(parent, name);
    // getTextContent includes the text of nested descendants too, not only direct text nodes.
    return child == null ? null : child.getTextContent();
  }

  static Element child(Element parent, String name) {
    return XmlUtil.findSingleChildElement(parent, name);
  }

  static ImmutableList<Element> children(Element parent, String name) {
    // Copied so callers get an immutable snapshot whatever XmlUtil returns.
    return ImmutableList.copyOf(XmlUtil.getElementChildren(parent, name));
  }
}

/*
 * Wraps JAXP DOM parsing, creation and writing behind unchecked methods. It adds element-building
 * helpers and child lookups that look only at direct children, and packs XML text with zlib
 * deflate. Every method is static and keeps no state; a new factory is created for each parse,
 * create or write.
 */
package com.nornetec.arielle.util;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers, and deflate packing of XML text. Parse and write failures are rethrown unchecked.
 */
public final class XmlUtil {

  private XmlUtil() {
  }

  public static Document stringToDocument(String xml) {
    // A StringReader gives the parser characters, so the encoding named in the XML declaration
    // does not affect decoding.
    return parse(new InputSource(new StringReader(xml)));
  }

  public static Document streamToDocument(InputStream in) {
    // From a byte stream the parser works out the encoding itself, from the declaration or a byte
    // order mark.
    return parse(new InputSource(in));
  }

  private static Document parse(InputSource source) {
    try {
      // Factory defaults apply: not namespace-aware and not validating, so tag names are compared
      // as written, prefixes included.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    } catch (Exception e) {
      throw new RuntimeException("Parsing XML", e);
    }
  }

  public static Document newDocument() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new RuntimeException("Creating XML document", e);
    }
  }

  /**
   * The element is created by the given document and appended as the last child of parent. A
   * parent from another document makes appendChild throw a DOMException.
   */
  public static Element append(Document document, Node parent, String name) {
    Element element = document.createElement(name);
    parent.appendChild(element);
    return element;
  }

  public static Element appendText(Document document, Element parent, String name, String text) {
    Element element = append(document, parent, name);
    // setTextContent replaces any content with a single text node; special characters are escaped
    // when the document is written, not here.
    element.setTextContent(text);
    return element;
  }

  public static String documentToString(Document document) {
    try {
      // With no stylesheet this is an identity transform: the tree is written out as it is,
      // without added indentation.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Only the encoding named in the output declaration is set. The StringWriter holds
      // characters, so the bytes become UTF-8 only when the caller encodes the string that way.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      throw new RuntimeException("Writing XML", e);
    }
  }

  /**
   * The UTF-8 bytes of the text, deflated.
   */
  public static byte[] pack(String xml) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the deflater finishes the compressed stream. The try block therefore ends before
    // toByteArray reads the bytes; reading them inside it would give truncated data.
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
      // DeflaterOutputStream with its default Deflater writes zlib format, which unpack's
      // InflaterInputStream reads back.
      deflater.write(xml.getBytes(Charsets.UTF_8));
    } catch (IOException e) {
      throw new RuntimeException("Packing XML", e);
    }
    return out.toByteArray();
  }

  /**
   * Inflates what pack gave.
   */
  public static byte[] unpack(byte[] packed) {
    // Returns bytes, not text; decoding them as UTF-8 gives back the string passed to pack. Input
    // that is not zlib data fails with an IOException, rethrown unchecked.
    try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(packed))) {
      return ByteStreams.toByteArray(inflater);
    } catch (IOException e) {
      throw new RuntimeException("Unpacking XML", e);
    }
  }

  public static boolean isRootElement(Document document, String name) {
    Element root = document.getDocumentElement();
    // A document without a root element gives false rather than an exception; the name must match
    // exactly, case included.
    return root != null && root.getTagName().equals(name);
  }

  /**
   * @throws IllegalArgumentException if the root element has another name
   */
  public static Element getRootElement(Document document, String name) {
    if (!isRootElement(document, name)) {
      throw new IllegalArgumentException("Root element is not " + name);
    }
    return document.getDocumentElement();
  }

  /**
   * The first child element of the name, or null.
   */
  public static Element findSingleChildElement(Element parent, String name) {
    // Builds the whole list and takes its first entry, so any later elements of the same name are
    // ignored, not reported.
    List<Element> children = getElementChildren(parent, name);
    return children.isEmpty() ? null : children.get(0);
  }

  /**
   * The child elements of the name, in document order; none for a null parent.
   */
  public static List<Element> getElementChildren(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    if (parent != null) {
      // Only direct children are scanned, not deeper descendants; text, comment and other
      // non-element nodes are skipped.
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element && ((Element) child).getTagName().equals(name)) {
          children.add((Element) child);
        }
      }
    }
    return children;
  }
}

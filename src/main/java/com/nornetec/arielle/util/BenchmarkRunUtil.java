/*
 * Keeps one shared result XML serializer and builds run states from XML by parsing text through
 * XmlUtil and handing the DOM to that serializer, in a strict and a lenient variant; it also
 * answers one question about a run's tests.
 */
package com.nornetec.arielle.util;

import com.google.common.base.Charsets;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;

/**
 * Run state helpers: the result XML serializer, reading a run from its XML, and what kind of run
 * it is.
 */
public final class BenchmarkRunUtil {

  /**
   * One instance shared by every caller; both readers below go through it.
   */
  public static final JavaxDomResultXmlSerializerImpl SERIALIZER = new JavaxDomResultXmlSerializerImpl();

  private BenchmarkRunUtil() {
  }

  /**
   * True if any test of the run is a battery test.
   */
  public static boolean isBatteryTestSelected(BenchmarkRunState state) {
    // Stops at the first battery test; a run with no tests gives false.
    for (TestAndPresetType test : state.getTests()) {
      if (test.isBattery()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads run XML that another program wrote, leaving out what it cannot read.
   */
  public static BenchmarkRunState getBenchmarkRunStateFromXmlNotStrict(String xml) {
    // The string is parsed into a DOM first, so malformed XML fails with XmlUtil's
    // RuntimeException before any lenient reading starts.
    return SERIALIZER.deserializeDocumentInvalid(XmlUtil.stringToDocument(xml));
  }

  /**
   * Reads run XML in UTF-8 that this program wrote.
   */
  public static BenchmarkRunState getBenchmarkRunStateFromXml(byte[] xml) {
    // The bytes are decoded as UTF-8 before parsing, so any encoding named in the XML declaration
    // has no effect on decoding.
    return SERIALIZER.deserializeDocument(XmlUtil.stringToDocument(new String(xml, Charsets.UTF_8)));
  }
}

/*
 * Gathers the fixed names shared by the export code: XML element names, HTML output file names,
 * the template placeholder for JSON data, OpenCL device header texts and the support files listed
 * for the HTML export.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableList;

public final class ExportConstants {

  /* XML keys */

  static final String RESULT_EXPORT_XML_ROOT_ELEM = "benchmark";

  static final String RESULT_EXPORT_XML_RESULTS_ELEM = "results";

  static final String RESULT_EXPORT_XML_RESULT_ELEM = "result";

  /**
   * Public, unlike the other keys, so it can be used outside this package.
   */
  public static final String RESULT_ERROR_ELEM = "error_message";

  /* HTML export file names and extensions. */

  static final String HTML_TEMPLATE_DEFAULT = "index.html";

  /**
   * A format pattern whose %s is replaced to give each of several HTML files its own name.
   */
  static final String HTML_TEMPLATE_DEFAULT_MULTI = "index_%s.html";

  /* HTML export template file content placeholders */

  static final String HTML_JSON_PLACEHOLDER_STRING = "${jsonData}";

  /* OpenCL device headers */

  final static String OPENCL_11_HEADER = " OpenCL 1.1 Device";

  final static String OPENCL_12_HEADER = " OpenCL 1.2 Device";

  /* HTML export support files */

  static final ImmutableList<String> HTML_SUPPORT_FILE_PATHS = ImmutableList.of(
      "css/orb.css",
      "fonts/droid_sans.ttf",
      "fonts/lato_black.ttf",
      "images/favicon.ico",
      "images/fm_logo.png",
      "images/fm_logo.svg",
      "images/PCMark8-logo-leaf.png",
      "images/result_icons.png",
      "js/main.js",
      "js/plugins.js"
      );
}

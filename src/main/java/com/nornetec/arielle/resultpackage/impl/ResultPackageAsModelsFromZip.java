/*
 * Turns raw package bytes into models lazily and caches them. The first getBenchmarkRunState call
 * parses the result XML, settles the product, loads that product's test families into TestDb, runs
 * the matching quirk plugins on the DOM and deserializes it. Later calls return the cached run
 * state. System info is read on first request and cached as well, including the answer that there
 * is none.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.quirks.annotations.QuirkIgnore;
import com.nornetec.arielle.quirks.plugins.TestInfoQuirkPlugin;
import com.nornetec.arielle.quirks.plugins.TestInfoWorkloadSetsPcm8QuirkPlugin;
import com.nornetec.arielle.quirks.plugins.TestInfoWorkloadSetsQuirkPlugin;
import com.nornetec.arielle.quirks.plugins.TestRunTypeQuirkPlugin;
import com.nornetec.arielle.quirks.plugins.WorkloadSetNamesQuirkPlugin;
import com.nornetec.arielle.quirks.plugins.WorkloadSetNamesWithoutPresetQuirkPlugin;
import com.nornetec.arielle.quirks.plugins.WorkloadSetsQuirkPlugin;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A result package read from its zip when its models are first asked for: the result XML is
 * brought to the current form by the quirk plugins of the package's product and read into a run
 * state; SI.xml, if there is one, into the system info model.
 */
public class ResultPackageAsModelsFromZip implements ResultPackageAsModels {

  private static final Logger log = LoggerFactory.getLogger(ResultPackageAsModelsFromZip.class);

  /**
   * In the order they run: names are mended first, then the sets the selection leaves out are
   * dropped, and test_info is built from what is left.
   */
  private static final ImmutableList<QuirkPlugin> QUIRK_PLUGINS = ImmutableList.of(
      new WorkloadSetNamesWithoutPresetQuirkPlugin(),
      new WorkloadSetNamesQuirkPlugin(),
      new WorkloadSetsQuirkPlugin(),
      new TestInfoQuirkPlugin(),
      new TestInfoWorkloadSetsQuirkPlugin(),
      new TestInfoWorkloadSetsPcm8QuirkPlugin(),
      new TestRunTypeQuirkPlugin());

  private final ResultPackageAsRawFiles rawFiles;
  /**
   * Stays null until a read succeeds, so a failed read is tried again on the next call.
   */
  private BenchmarkRunState benchmarkRunState;
  private SystemInfoXmlModel systemInfoModel;
  /**
   * Needed because a null systemInfoModel also means the package has no SI.xml; the flag keeps
   * that answer from causing another zip read.
   */
  private boolean systemInfoRead;

  public ResultPackageAsModelsFromZip(ResultPackageAsRawFiles rawFiles) {
    this.rawFiles = rawFiles;
  }

  /**
   * The product is the one the package was opened as, else the one the result XML names.
   *
   * @throws RuntimeException if the package has no result XML, names no known product or cannot
   *     be read
   */
  @Override
  public BenchmarkRunState getBenchmarkRunState() {
    if (benchmarkRunState == null) {
      // The result XML bytes are fetched anew from rawFiles, and benchmark is the expected root
      // element.
      Document document = XmlUtil.streamToDocument(new ByteArrayInputStream(rawFiles.getArielleXmlBytes()));
      Element benchmark = XmlUtil.getRootElement(document, "benchmark");
      Product product = rawFiles.getProduct();
      if (product == null) {
        product = Product.parseShortName(benchmark.getAttribute("product"));
        if (product == Product.UNKNOWN) {
          throw new RuntimeException("The result XML of " + getSourceId() + " names no known product");
        }
      } else {
        // Writes the given product into the document, so the document names the product it is read
        // as, even when it named another or none.
        benchmark.setAttribute("product", product.getShortName());
      }
      // The test families must be loaded before the plugins run, because the mapping helpers in
      // the plugins package look up through TestDb.
      TestDb.load(BenchmarkTestFamily.getByProduct(product));
      handleQuirks(document, product);
      // The run state is cached only after deserialization returns.
      benchmarkRunState = new JavaxDomResultXmlSerializerImpl().deserializeDocument(document);
    }
    return benchmarkRunState;
  }

  @Override
  public SystemInfoXmlModel getSystemInfoModel() {
    if (!systemInfoRead) {
      byte[] systemInfoXml = rawFiles.getSystemInfoXmlBytes();
      // An empty array means there is no SI.xml, which leaves the model null.
      if (systemInfoXml.length > 0) {
        systemInfoModel = new SystemInfoXmlModel(
            XmlUtil.streamToDocument(new ByteArrayInputStream(systemInfoXml)).getDocumentElement());
      }
      // Set only after a successful parse, so a failed parse is retried on the next call.
      systemInfoRead = true;
    }
    return systemInfoModel;
  }

  @Override
  public String getSourceId() {
    return rawFiles.getSourceId();
  }

  /**
   * Runs, in order, the plugins whose QuirkConfig names the product, leaving out those marked
   * QuirkIgnore.
   */
  static void handleQuirks(Document document, Product product) {
    for (QuirkPlugin plugin : QUIRK_PLUGINS) {
      Class<?> pluginClass = plugin.getClass();
      // QuirkIgnore is checked first, so an ignored plugin needs no QuirkConfig; for any other
      // plugin without one, getAnnotation returns null and the call fails.
      if (!pluginClass.isAnnotationPresent(QuirkIgnore.class)
          && Arrays.asList(pluginClass.getAnnotation(QuirkConfig.class).value()).contains(product)) {
        log.debug("Running {} on {}", pluginClass.getSimpleName(), product);
        // The same plugin instances serve every package, so a plugin must not keep per-document
        // state in its fields.
        plugin.handleQuirk(document, product);
      }
    }
  }

  @Override
  public String toString() {
    // Describes the package by its raw files' text.
    return rawFiles.toString();
  }
}

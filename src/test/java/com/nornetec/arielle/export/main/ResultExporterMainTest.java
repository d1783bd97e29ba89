/*
 * Tests ResultExporterMain end to end by writing zip packages into a temporary folder, calling
 * main with an argument list and reading back what it wrote. runXml builds a run state with one
 * result and serializes it to the result XML that writeZip puts in a package. The XML export is
 * parsed and checked per result element; the HTML export is a zip read entry by entry. The other
 * tests cover a bad product name and a call without input paths.
 */
package com.nornetec.arielle.export.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class ResultExporterMainTest {

  /**
   * Gives each test a new folder, deleted after it.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A folder of packages of two tests and one broken package (no result XML) exports to XML and to
   * HTML: the two tests with their scores, the broken one with its error.
   */
  @Test
  public void exportsPackagesAndReportsBrokenOne() throws Exception {
    File input = folder.newFolder("results");
    // Whole-run DM result (pass -1) in a.zip, pass-0 PCM result in b.zip; the checks below expect
    // the output in a, b, c order.
    writeZip(new File(input, "a.zip"), "Arielle.xml", runXml(Product.DM_ANDROID, BenchmarkTestFamily.ICE_STORM,
        Preset.PERFORMANCE, "IceStormScore", 1234));
    writeZip(new File(input, "b.zip"), "Arielle.xml", runXml(Product.PCM_ANDROID, BenchmarkTestFamily.PCMA_WORK,
        Preset.DEFAULT, "PcmaWorkBatteryChargeAtEnd", 80));
    // No result XML here, only a CSV, so this package cannot be read.
    writeZip(new File(input, "c.zip"), "Monitoring.csv", "time\n");
    File xml = new File(folder.getRoot(), "export.xml");

    new ResultExporterMain().main(ImmutableList.of("--format", "xml", "--output", xml.getPath(), input.getPath()));

    Element results = XmlUtil.findSingleChildElement(
        XmlUtil.getRootElement(XmlUtil.stringToDocument(Files.asCharSource(xml, Charsets.UTF_8).read()), "benchmark"),
        "results");
    // One result element per package, the broken one included.
    List<Element> result = XmlUtil.getElementChildren(results, "result");
    assertEquals(3, result.size());
    assertEquals("Ice Storm Performance", text(result.get(0), "header"));
    Element score = XmlUtil.findSingleChildElement(result.get(0), "score");
    // The camel-case name IceStormScore comes out as the typed result ICE_STORM_SCORE_PERFORMANCE.
    assertEquals("ICE_STORM_SCORE_PERFORMANCE", score.getAttribute("type"));
    assertEquals("1234", score.getTextContent());
    assertEquals("Work", text(result.get(1), "header"));
    // The error text doubles as the assertion message, so a failure shows what was written.
    assertTrue(text(result.get(2), "error_message"), text(result.get(2), "error_message")
        .contains("c.zip: Failed to read item BENCHMARK_RUN"));

    File html = new File(folder.getRoot(), "export.zip");
    // The HTML export is a zip with an index_N page per package plus its style files.
    new ResultExporterMain().main(ImmutableList.of("--format", "html", "--export-untyped", "--output",
        html.getPath(), input.getPath()));
    try (ZipFile zip = new ZipFile(html)) {
      assertTrue(read(zip, "index_1.html").contains("\"header\":\"Ice Storm Performance\""));
      // Key starts with the result's pass index 0, set for non-DM products in runXml.
      assertTrue(read(zip, "index_2.html").contains("\"0:PCMA_BATTERY_CHARGE_AT_END\":{\"name\":\"Battery charge at end\""));
      assertTrue(read(zip, "index_3.html").contains("Failed to read item BENCHMARK_RUN"));
      assertTrue(read(zip, "css/orb.css").contains("droid_sans.ttf"));
    }
  }

  @Test
  public void unknownProductIsRefused() throws IOException {
    // An empty file is enough, as the product option is refused.
    File input = folder.newFile("a.zip");
    try {
      new ResultExporterMain().main(ImmutableList.of("--format", "xml", "--output",
          new File(folder.getRoot(), "out.xml").getPath(), "--product", "nope", input.getPath()));
      fail();
    } catch (RuntimeException expected) {
      // Exact message of the product parse failure, with the bad name after it.
      assertEquals("Failed to parse product short name. nope", expected.getMessage());
    }
  }

  /** Without input paths the exporter shows its help and stops: an earlier output file stays as it was. */
  @Test
  public void noInputStopsAfterHelp() throws IOException {
    File out = folder.newFile("out.xml");
    // Content that a new export would overwrite.
    Files.asCharSink(out, Charsets.UTF_8).write("earlier export");
    new ResultExporterMain().main(ImmutableList.of("--format", "xml", "--output", out.getPath()));
    // Unchanged, so no output was written.
    assertEquals("earlier export", Files.asCharSource(out, Charsets.UTF_8).read());
  }

  private static String runXml(Product product, BenchmarkTestFamily family, Preset preset, String result, int value) {
    // Loaded for each family before getTest.
    TestDb.load(family);
    BenchmarkRunState state = new BenchmarkRunState(product, new Version("2.0"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(family, preset), new Version("1.1")), TestRunType.EXPLICIT));
    // Run id and finish time set explicitly so the serialized XML does not depend on when the test
    // runs.
    state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_RUN_ID, "run-" + family));
    state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_FINISH_TIME, "2015-03-05T14:07:00"));
    // DM results are whole-run (-1), others pass 0; the name is looked up by its camel-case form.
    state.addResult(new BenchmarkResult(product == Product.DM_ANDROID ? -1 : 0, ResultType.getByCamelCaseName(result), value));
    return XmlUtil.documentToString(new JavaxDomResultXmlSerializerImpl().serializeDocument(state));
  }

  private static void writeZip(File file, String entry, String content) throws IOException {
    // Closing the stream at the end of try writes the zip directory; without it the package could
    // not be opened.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(content.getBytes(Charsets.UTF_8));
    }
  }

  private static String read(ZipFile zip, String entry) throws IOException {
    // Reads the whole entry as UTF-8 text.
    return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), Charsets.UTF_8);
  }

  private static String text(Element parent, String name) {
    // The named single child's text, e.g. a result's header.
    return XmlUtil.findSingleChildElement(parent, name).getTextContent();
  }
}

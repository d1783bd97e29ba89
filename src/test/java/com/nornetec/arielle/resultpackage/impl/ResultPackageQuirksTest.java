/*
 * Opens result packages built in memory as zips holding one Arielle.xml. It checks how older
 * result XML is rewritten by the product's quirk plugins before it becomes a run state, and that
 * reading a package closes every stream it opened. The product comes either from the XML or from
 * the caller; the legacy sample names none, so it opens only when DM_ANDROID is passed.
 * handleQuirks can also be called on a parsed document alone, which lets the plugin tests inspect
 * the rewritten XML.
 */
package com.nornetec.arielle.resultpackage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;

public class ResultPackageQuirksTest {

  /** An older result file: no product, tests and selection under application_info, bare Demo names. */
  private static final String LEGACY_XML = "<benchmark><application_info>"
      + "<info><name>benchmark_run_id</name><value>old-1</value></info>"
      + "<info><name>usersetting_run_mode</name><value>benchmark</value></info>"
      + "<selected_workloads><selected_workload name=\"DemoP\"/><selected_workload name=\"IceStormGt1X\"/></selected_workloads>"
      + "<test_versions><test_version test=\"IceStormP\" version=\"1.1\"/><test_version test=\"IceStormX\" version=\"1.1\"/></test_versions>"
      + "</application_info><sets>"
      + set("DemoP", "30.5") + set("IceStormGt1X", "20.5") + set("IceStormGt2P", "40.5")
      + "</sets><results><result><name>IceStormScore</name><value unit=\"\">1234</value><status code=\"0\">OK</status></result></results>"
      + "</benchmark>";

  /**
   * An older file opens only as a given product. Its quirks then name the Demo set in full, drop
   * the set that was not selected, make the first test of a selected set the explicit one (the
   * other stays unknown outside DM) and move the selection to test_info; a result without a result
   * type is the workload's primary result.
   */
  @Test
  public void legacyFileOpensAsGivenProduct() throws IOException {
    // ByteSource.wrap over the zip bytes can be opened any number of times, so both opens below
    // read the same package.
    ByteSource zip = zip(LEGACY_XML);
    // Without a product, asking for the run state must throw a RuntimeException with exactly this
    // message, naming the file.
    try {
      new ResultPackageOpenServiceImpl().openZip(zip, "old.zip").getBenchmarkRunState();
      fail();
    } catch (RuntimeException expected) {
      assertEquals("The result XML of old.zip names no known product", expected.getMessage());
    }

    BenchmarkRunState state = new ResultPackageOpenServiceImpl().openZip(zip, Product.DM_ANDROID, "old.zip")
        .getBenchmarkRunState();
    // Only the first test becomes EXPLICIT: IceStormGt1X is selected too, yet ICE_STORM_EXTREME
    // stays UNKNOWN; both keep version 1.1 and their XML order.
    assertEquals("[ICE_STORM_PERFORMANCE 1.1 EXPLICIT, ICE_STORM_EXTREME 1.1 UNKNOWN]",
        state.getBenchmarkTestInfoItems().toString());
    // DemoP is read as the Ice Storm Demo Performance set after the rename, while GT1 Extreme
    // keeps its name.
    assertEquals(ImmutableSet.of(WorkloadSetTypeEnum.ICE_STORM_DEMO_PERFORMANCE, WorkloadSetTypeEnum.ICE_STORM_GT1_EXTREME),
        state.getSelectedWorkloadSetTypes());
    // IceStormGt2P was in sets but not selected, so it is gone. Each kept set holds one workload
    // whose result has run number 0, since the legacy result gives none. Its primary item is typed
    // by the workload's constant name and carries the fps value.
    assertEquals("[IceStormDemoP[IceStormDemoP [] [WorkloadResult{runNumber=0, status=OK, message=null, "
        + "primary=ICE_STORM_DEMO_PERFORMANCE=30.5, secondary=[]}]], IceStormGt1X[IceStormGt1X [] "
        + "[WorkloadResult{runNumber=0, status=OK, message=null, primary=ICE_STORM_GT1_EXTREME=20.5, secondary=[]}]]]",
        state.getSets().toString());
    // The run-level result is found by camel-case name; delta 0 demands exactly 1234.
    assertEquals(1234, state.getResult(ResultType.getByCamelCaseName("IceStormScore")).getValue(), 0);
    // benchmark_run_id under application_info is still read as the run id.
    assertEquals("old-1", state.getApplicationInfo().getInfoItem(InfoItemType.BENCHMARK_RUN_ID).getValue());
  }

  /**
   * Only the plugins configured for the product run, and none marked QuirkIgnore: a PCM8 file gets
   * its workload sets from its sets, keeps its Demo name (a DM_ANDROID quirk) and its test user
   * setting (the ignored run type quirk would remove it).
   */
  @Test
  public void onlyPluginsOfTheProductRun() {
    // A PCMARK_8 document with a DemoP set and a usersetting_test_work info item, but no test_info
    // and no selection.
    Document document = XmlUtil.stringToDocument("<benchmark><application_info>"
        + "<info><name>usersetting_test_work</name><value>1</value></info></application_info>"
        + "<sets><set><name>DemoP</name></set></sets></benchmark>");
    ResultPackageAsModelsFromZip.handleQuirks(document, Product.PCMARK_8);
    String xml = XmlUtil.documentToString(document);
    assertTrue(xml, xml.contains("<test_info><workload_sets><workload_set name=\"DemoP\"/></workload_sets></test_info>"));
    assertTrue(xml, xml.contains("<name>usersetting_test_work</name>"));
  }

  /** A DM_ANDROID workload named with the Demo prefix keeps its own name behind PREFIX_ICESTORM. */
  @Test
  public void demoWorkloadKeepsItsOwnName() {
    // Only the workload name is checked: DemoGt1P must become IceStormDemoGt1P, the prefix put in
    // front with Demo kept.
    Document document = XmlUtil.stringToDocument("<benchmark><sets><set><name>DemoP</name><workloads>"
        + "<workload><name>DemoGt1P</name></workload></workloads></set></sets></benchmark>");
    ResultPackageAsModelsFromZip.handleQuirks(document, Product.DM_ANDROID);
    String xml = XmlUtil.documentToString(document);
    assertTrue(xml, xml.contains("<workload><name>IceStormDemoGt1P</name></workload>"));
  }

  /** Reading a package's result XML and system info closes every stream opened on the package. */
  @Test
  public void readingPackageClosesItsStreams() throws IOException {
    // Every stream opened on the package is wrapped and recorded in open, and its close removes
    // it, so whatever is left at the end was never closed. List.remove on a stream closed twice
    // only returns false.
    final ByteSource zip = zip(LEGACY_XML);
    final List<InputStream> open = new ArrayList<>();
    ByteSource tracked = new ByteSource() {
      @Override
      public InputStream openStream() throws IOException {
        InputStream in = new FilterInputStream(zip.openStream()) {
          @Override
          public void close() throws IOException {
            open.remove(this);
            super.close();
          }
        };
        open.add(in);
        return in;
      }
    };
    // Both readers run on the tracked source, and each may open the package; all those streams
    // must be closed once they return.
    ResultPackageAsModelsFromZip pkg = new ResultPackageOpenServiceImpl().openZip(tracked, Product.DM_ANDROID, "old.zip");
    pkg.getBenchmarkRunState();
    pkg.getSystemInfoModel();
    assertEquals(0, open.size());
  }

  /**
   * A set holding one workload of the same name with a single OK result, status code 0, whose
   * primary result is the given fps text.
   */
  private static String set(String name, String fps) {
    return "<set><name>" + name + "</name><workloads><workload><name>" + name + "</name><results><result>"
        + "<status code=\"0\">OK</status><primary_result unit=\"fps\">" + fps + "</primary_result>"
        + "</result></results></workload></workloads></set>";
  }

  /**
   * Writes a single Arielle.xml entry. Try-with-resources closes the ZipOutputStream, which writes
   * the archive's end records before toByteArray copies the bytes, so the wrapped zip is complete.
   */
  private static ByteSource zip(String arielleXml) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("Arielle.xml"));
      zip.write(arielleXml.getBytes(Charsets.UTF_8));
    }
    return ByteSource.wrap(bytes.toByteArray());
  }
}

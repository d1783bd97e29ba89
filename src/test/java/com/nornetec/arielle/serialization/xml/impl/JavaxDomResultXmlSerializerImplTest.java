/*
 * Round-trips run state, settings and workload results through the DOM-based result XML
 * serializer. iceStormRun builds a run of Ice Storm Performance with a second test, a selection, a
 * run id and an execution state. It adds a run-level license key and one set of two workloads,
 * where only GT1 has its own setting and a result. The tests serialize it, parse the string with
 * XmlUtil and read it back. deserializeDocument rejects names the test database lacks, while
 * deserializeDocumentInvalid leaves them out.
 */
package com.nornetec.arielle.serialization.xml.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class JavaxDomResultXmlSerializerImplTest {

  /**
   * One serializer per test instance, used for both writing and reading.
   */
  private final JavaxDomResultXmlSerializerImpl serializer = new JavaxDomResultXmlSerializerImpl();

  /**
   * A run written and read back is the same run: written again it gives the same XML, and what
   * the app reads from it (execution state, settings in effect, results, scores) survives.
   */
  @Test
  public void runStateRoundTrip() {
    // Goes through real XML text and a fresh parse, so the read does not reuse the written DOM.
    String xml = XmlUtil.documentToString(serializer.serializeDocument(iceStormRun()));
    BenchmarkRunState read = serializer.deserializeDocument(XmlUtil.stringToDocument(xml));

    // Writing the read run again gives exactly the first string, so nothing is lost, added or
    // reordered.
    assertEquals(xml, XmlUtil.documentToString(serializer.serializeDocument(read)));
    assertEquals(Product.DM_ANDROID, read.getProduct());
    // The execution state built with WILL_RUN_NEXT_WORKLOAD, 1 and 2 reads back as that state with
    // current index 1, and the run count below is 2.
    assertEquals(BmRunExecutionFsmState.WILL_RUN_NEXT_WORKLOAD, read.getBmRunExecutionState().getFsmState());
    assertEquals(1, read.getBmRunExecutionState().getCurrentWorkloadIndex());
    Workload gt1 = read.findByIndex(0);
    // GT1 has no license key of its own: the KEY it reports is the run-level setting, still
    // inherited after reading, while FPS_RESULT_TYPE is its own.
    assertEquals("KEY", gt1.getSettingByType(SettingType.LICENSE_KEY).getStringValue());
    assertEquals("ICE_STORM_GT1_PERFORMANCE", gt1.getSettingByType(SettingType.FPS_RESULT_TYPE).getStringValue());
    assertEquals(59.5, gt1.getResults().get(0).getPrimaryResultItem().getValue(), 0);
    assertEquals(2, read.getRunCount());
    assertEquals(1234, read.getResult(ResultType.getByCamelCaseName("IceStormScore")).getValue(), 0);
    assertEquals("r-1", read.getApplicationInfo().getInfoItem(InfoItemType.BENCHMARK_RUN_ID).getValue());
    // findSingleError gives the one CANCEL error that was added.
    assertEquals(Status.CANCEL, read.findSingleError().getStatus());
  }

  /**
   * Settings go to workloads as setting elements with name and value, the form the renderer reads;
   * workload results come back from their own XML.
   */
  @Test
  public void settingsAndWorkloadResultRoundTrip() {
    // A string and a boolean setting serialized alone; the fps type must appear as a setting
    // element with the lowercase setting name and its value.
    String settingsXml = serializer.serializeSettings(ImmutableList.of(
        new ConcreteSetting(SettingType.FPS_RESULT_TYPE, "ICE_STORM_GT1_PERFORMANCE"),
        new ConcreteSetting(SettingType.OFFSCREEN_MODE, true)));
    assertTrue(settingsXml, settingsXml.contains(
        "<setting><name>fps_result_type</name><value>ICE_STORM_GT1_PERFORMANCE</value></setting>"));
    // The serialized settings start with an XML declaration, which the non-greedy regex removes
    // once so the text can sit inside a benchmark element. The unknown no_such_setting is then
    // dropped, leaving the two known settings in order with the boolean back as true.
    assertEquals("[FPS_RESULT_TYPE=ICE_STORM_GT1_PERFORMANCE, OFFSCREEN_MODE=true]",
        serializer.deserializeSettingsXml("<benchmark>" + settingsXml.replaceFirst("<\\?.*?\\?>", "")
            + "<setting><name>no_such_setting</name><value>1</value></setting></benchmark>").toString());

    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    // A failed result with message Timeout and one custom item but no primary item. Its toString
    // after a round trip must match, covering run number, status, message and items, and the
    // primary item stays null.
    WorkloadResult result = new WorkloadResult(1, Status.INIT_FAIL, "Timeout");
    result.addSecondaryResultItem(new CustomWorkloadResultItem("end_time", "s", 12.25));
    WorkloadResult read = serializer.deserializeWorkloadResult(serializer.serializeWorkloadResult(result));
    assertEquals(result.toString(), read.toString());
    assertNull(read.getPrimaryResultItem());
  }

  /**
   * Names the test database does not know fail a strict read; the lenient read leaves them out.
   */
  @Test
  public void unknownNamesFailStrictReadOnly() {
    // Renaming the overall score to a name the database lacks makes the strict read throw
    // IllegalArgumentException naming it.
    String xml = XmlUtil.documentToString(serializer.serializeDocument(iceStormRun()))
        .replace("<name>IceStormScore</name>", "<name>NoSuchScore</name>");
    try {
      serializer.deserializeDocument(XmlUtil.stringToDocument(xml));
      fail();
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("NoSuchScore"));
    }
    // The lenient read of the same XML drops that result, keeping the other of the two, and still
    // holds both workloads.
    BenchmarkRunState read = serializer.deserializeDocumentInvalid(XmlUtil.stringToDocument(xml));
    assertEquals(1, read.getResults().size());
    assertEquals(2, read.getAllWorkloads().size());
  }

  private static BenchmarkRunState iceStormRun() {
    // Every test and result type below is looked up in the database, so the family is loaded
    // first.
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    BenchmarkRunState state = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.3"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE), new Version("1.2")),
        TestRunType.EXPLICIT));
    // Ice Storm Extreme is listed alongside the explicit Performance test with run type NONE.
    state.addBenchmarkTestInfoItem(new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME), new Version("1.2")),
        TestRunType.NONE));
    state.setSelectedWorkloadSetTypes(ImmutableSet.of(WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE));
    state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_RUN_ID, "r-1"));
    state.setBmRunExecutionState(new BmRunExecutionState(BmRunExecutionFsmState.WILL_RUN_NEXT_WORKLOAD, 1, 2));
    // The license key is set on the run only, so reading back checks that workloads inherit it.
    state.setSetting(new ConcreteSetting(SettingType.LICENSE_KEY, "KEY"));

    // The set carries SET_NAME and GT1 its own FPS_RESULT_TYPE, so settings are written at set and
    // workload level too.
    WorkloadSet set = new WorkloadSet(WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE, state);
    set.setSetting(new ConcreteSetting(SettingType.SET_NAME, "IceStormGt1"));
    Workload gt1 = new Workload(WorkloadType.ICE_STORM_GT1_PERFORMANCE, set);
    gt1.setSetting(new ConcreteSetting(SettingType.FPS_RESULT_TYPE, "ICE_STORM_GT1_PERFORMANCE"));
    // GT1 gets an OK result for pass 2 with a typed primary item of 59.5 and a custom start_time
    // of 1.5 s; GT2 is added without results.
    WorkloadResult result = new WorkloadResult(2, Status.OK);
    result.setPrimaryResultItem(new TypedWorkloadResultItem(ResultType.getByCamelCaseName("IceStormGt1"), 59.5));
    result.addSecondaryResultItem(new CustomWorkloadResultItem("start_time", "s", 1.5));
    gt1.addResult(result);
    set.addWorkload(gt1);
    set.addWorkload(new Workload(WorkloadType.ICE_STORM_GT2_PERFORMANCE, set));
    state.addSet(set);

    // Two run results, the overall score at pass -1 and a graphics score at pass 0, followed by a
    // CANCEL error.
    state.addResult(new BenchmarkResult(-1, ResultType.getByCamelCaseName("IceStormScore"), 1234));
    state.addResult(new BenchmarkResult(0, ResultType.getByCamelCaseName("IceStormGraphicsScore"), 1300));
    state.addRunError(new BenchmarkRunError(Status.CANCEL, "Back pressed"));
    return state;
  }
}

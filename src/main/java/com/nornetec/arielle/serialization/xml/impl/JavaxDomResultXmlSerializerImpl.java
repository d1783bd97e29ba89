/*
 * Converts a whole run to a DOM tree and back, and also reads and writes standalone settings and
 * workload-result strings. Writing walks the run state from the top down and hands test_info to
 * TestInfoSerializer. Reading follows the same order, using TestInfoDeserializer and
 * ApplicationInfoDeserializer, and passes one SerializerBehavior down so that each unknown name
 * either fails the read or is skipped. The private serializeSettings and serializeWorkloadResult
 * build detached elements that both the whole-run writer and the string methods attach, so nested
 * and standalone forms share one layout. Settings are always lenient: an unknown setting name is
 * logged and dropped whatever the behavior.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultPosition;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.quirks.plugins.ResultTypeMapping;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;

import static com.nornetec.arielle.util.XmlUtil.append;
import static com.nornetec.arielle.util.XmlUtil.appendText;
import static com.nornetec.arielle.util.XmlUtil.newDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result XML with the JDK's DOM. A run is written as
 * <pre>
 * benchmark [product = short name, product_version]
 *   test_info/benchmark_tests/benchmark_test [name, version, test_run_type]
 *   test_info/workload_sets/workload_set [name]
 *   application_info/info (name, value)
 *   execution_state [fsm_state, current_workload_index, looping_counter]
 *   settings/setting (name, value)
 *   sets/set (name, settings, workloads/workload (name, settings, results/result))
 *   results/result [pass_index] (name, value, status)
 *   errors/error (status, message)
 * </pre>
 * A workload result is result [run_number] (status, message, primary_result, secondary_result*),
 * a result item's text its value, with attribute result_type (a result type's camel-case name) or
 * attributes name and unit (a custom value). Names are the camel-case names of the test database;
 * setting and info names are their types in lower case.
 */
public class JavaxDomResultXmlSerializerImpl implements ResultSerializer {

  private static final Logger log = LoggerFactory.getLogger(JavaxDomResultXmlSerializerImpl.class);

  /**
   * Element names shared by writer and reader. Changing one changes the format in both directions,
   * so documents written before the change no longer read.
   */
  private static final String BENCHMARK = "benchmark";
  private static final String SETTINGS = "settings";
  private static final String SETTING = "setting";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String STATUS = "status";
  private static final String MESSAGE = "message";
  private static final String RESULTS = "results";
  private static final String RESULT = "result";
  private static final String PRIMARY_RESULT = "primary_result";
  private static final String SECONDARY_RESULT = "secondary_result";

  @Override
  public Document serializeDocument(BenchmarkRunState state) {
    Document document = newDocument();
    Element benchmark = append(document, document, BENCHMARK);
    // Written from getShortName and read back with Product.parseShortName, so the two must stay
    // inverse.
    benchmark.setAttribute("product", state.getProduct().getShortName());
    // product_version is left out when there is no version. The reader checks the attribute with
    // Version.isValid before building a Version from it.
    if (state.getProductVersion() != null) {
      benchmark.setAttribute("product_version", state.getProductVersion().getVersionString());
    }

    Element testInfo = append(document, benchmark, "test_info");
    // TestInfoSerializer returns detached benchmark_tests and workload_sets elements, which are
    // attached here in that order.
    testInfo.appendChild(TestInfoSerializer.serializeBenchmarkTestInfoItems(document, state.getBenchmarkTestInfoItems()));
    testInfo.appendChild(TestInfoSerializer.serializeWorkloadSetTypes(document, state.getSelectedWorkloadSetTypes()));

    ApplicationInfo applicationInfo = state.getApplicationInfo();
    // application_info is written only when the state has one. On reading, a fresh ApplicationInfo
    // is always set.
    if (applicationInfo != null) {
      Element applicationInfoNode = append(document, benchmark, "application_info");
      for (InfoItem item : applicationInfo.getInfoItems()) {
        Element info = append(document, applicationInfoNode, "info");
        // The name comes from the item's type, so every item written must have a non-null type. On
        // reading, items whose name matches no type are dropped.
        appendText(document, info, NAME, item.getType().name().toLowerCase(Locale.ROOT));
        appendText(document, info, VALUE, item.getValue());
      }
    }

    BmRunExecutionState executionState = state.getBmRunExecutionState();
    // execution_state is always written, so the state must hold an execution state. The reader
    // treats the element as optional.
    Element executionStateNode = append(document, benchmark, "execution_state");
    // The enum constant name, read back with valueOf, so renaming a BmRunExecutionFsmState
    // constant makes older documents fail to read.
    executionStateNode.setAttribute("fsm_state", executionState.getFsmState().name());
    executionStateNode.setAttribute("current_workload_index", String.valueOf(executionState.getCurrentWorkloadIndex()));
    executionStateNode.setAttribute("looping_counter", String.valueOf(executionState.getLoopingCounter()));

    benchmark.appendChild(serializeSettings(document, state.getSettings()));

    Element sets = append(document, benchmark, "sets");
    for (WorkloadSet set : state.getSets()) {
      Element setNode = append(document, sets, "set");
      // Set and workload names are their type names; the reader resolves them with
      // WorkloadSetTypeUtil.getByName and WorkloadType.findByName.
      appendText(document, setNode, NAME, set.getType().getName());
      setNode.appendChild(serializeSettings(document, set.getSettings()));
      Element workloads = append(document, setNode, "workloads");
      for (Workload workload : set.getWorkloads()) {
        Element workloadNode = append(document, workloads, "workload");
        appendText(document, workloadNode, NAME, workload.getType().getName());
        // Only getOwnSettings is written here; the reader applies each of them back with
        // workload.setSetting.
        workloadNode.appendChild(serializeSettings(document, workload.getOwnSettings()));
        Element results = append(document, workloadNode, RESULTS);
        for (WorkloadResult result : workload.getResults()) {
          results.appendChild(serializeWorkloadResult(document, result));
        }
      }
    }

    Element results = append(document, benchmark, RESULTS);
    for (BenchmarkResult result : state.getResults()) {
      Element resultNode = append(document, results, RESULT);
      // pass_index is always written; a document without it reads back as -1.
      resultNode.setAttribute("pass_index", String.valueOf(result.getPassIndex()));
      appendText(document, resultNode, NAME, result.getResultType().getCamelCaseName());
      // Written as an integer. The reader accepts any number and rounds it, e.g. 41.6 is read as
      // 42.
      appendText(document, resultNode, VALUE, String.valueOf(result.getIntValue()));
      // Always written as OK and never read back; only name and value decide a benchmark result.
      appendText(document, resultNode, STATUS, Status.OK.name());
    }

    Element errors = append(document, benchmark, "errors");
    for (BenchmarkRunError error : state.getRunErrors()) {
      Element errorNode = append(document, errors, "error");
      appendText(document, errorNode, STATUS, error.getStatus().name());
      appendText(document, errorNode, MESSAGE, error.getMessage());
    }
    return document;
  }

  @Override
  public BenchmarkRunState deserializeDocument(Document document) {
    return deserializeDocument(document, SerializerBehavior.STRICT);
  }

  @Override
  public BenchmarkRunState deserializeDocumentInvalid(Document document) {
    return deserializeDocument(document, SerializerBehavior.NOT_STRICT);
  }

  private BenchmarkRunState deserializeDocument(Document document, SerializerBehavior behavior) {
    Element benchmark = XmlUtil.getRootElement(document, BENCHMARK);
    Product product = Product.parseShortName(benchmark.getAttribute("product"));
    String productVersion = benchmark.getAttribute("product_version");

    // Tests are read first because a BenchmarkRunState cannot be built without its first test.
    // Even under NOT_STRICT, a document whose tests are all unknown fails here.
    List<BenchmarkTestInfoItem> tests = TestInfoDeserializer.deserializeBenchmarkTestInfo(document, behavior, product);
    if (tests.isEmpty()) {
      throw new IllegalArgumentException("No benchmark test in the result XML");
    }
    BenchmarkRunState state = new BenchmarkRunState(product,
        Version.isValid(productVersion) ? new Version(productVersion) : null, tests.get(0));
    // The first test already went to the constructor, so the rest are added from index 1; a
    // one-test list gives an empty subList.
    for (BenchmarkTestInfoItem test : tests.subList(1, tests.size())) {
      state.addBenchmarkTestInfoItem(test);
    }
    state.setSelectedWorkloadSetTypes(TestInfoDeserializer.deserializeWorkloadSetTypes(document, behavior));

    ApplicationInfo applicationInfo = new ApplicationInfo();
    Element applicationInfoNode = XmlUtil.findSingleChildElement(benchmark, "application_info");
    for (Element info : XmlUtil.getElementChildren(applicationInfoNode, "info")) {
      InfoItem item = ApplicationInfoDeserializer.deserializeGeneralAppInfoItem(info);
      // Untyped items are dropped whatever the behavior, so legacy names such as those of older
      // files never reach ApplicationInfo.
      if (item.getType() != null) {
        applicationInfo.setInfo(item);
      }
    }
    state.setApplicationInfo(applicationInfo);

    Element executionState = XmlUtil.findSingleChildElement(benchmark, "execution_state");
    // When execution_state is absent, the state keeps what its constructor set. When it is
    // present, an unknown fsm_state or a non-numeric index throws whatever the behavior.
    if (executionState != null) {
      state.setBmRunExecutionState(new BmRunExecutionState(
          BmRunExecutionFsmState.valueOf(executionState.getAttribute("fsm_state")),
          Integer.parseInt(executionState.getAttribute("current_workload_index")),
          Integer.parseInt(executionState.getAttribute("looping_counter"))));
    }

    // Run-level settings; unknown names are dropped inside deserializeSetting without consulting
    // the behavior.
    for (ConcreteSetting setting : deserializeSettings(XmlUtil.findSingleChildElement(benchmark, SETTINGS))) {
      state.setSetting(setting);
    }

    Element sets = XmlUtil.findSingleChildElement(benchmark, "sets");
    for (Element setNode : XmlUtil.getElementChildren(sets, "set")) {
      String setName = textOf(setNode, NAME);
      WorkloadSetType setType = WorkloadSetTypeUtil.getByName(setName);
      // An unknown set is skipped together with all its workloads and results.
      if (setType == WorkloadSetTypeEnum.UNKNOWN) {
        behavior.reject("Unknown workload set " + setName);
        continue;
      }
      // The set and its workloads get their parent at construction, but each is attached to its
      // parent (addWorkload, addSet) only after it has been filled.
      WorkloadSet set = new WorkloadSet(setType, state);
      for (ConcreteSetting setting : deserializeSettings(XmlUtil.findSingleChildElement(setNode, SETTINGS))) {
        set.setSetting(setting);
      }
      Element workloads = XmlUtil.findSingleChildElement(setNode, "workloads");
      for (Element workloadNode : XmlUtil.getElementChildren(workloads, "workload")) {
        String workloadName = textOf(workloadNode, NAME);
        WorkloadType workloadType = WorkloadType.findByName(workloadName);
        // findByName signals an unknown name with null, not with an UNKNOWN constant as sets and
        // results do.
        if (workloadType == null) {
          behavior.reject("Unknown workload " + workloadName);
          continue;
        }
        Workload workload = new Workload(workloadType, set);
        for (ConcreteSetting setting : deserializeSettings(XmlUtil.findSingleChildElement(workloadNode, SETTINGS))) {
          workload.setSetting(setting);
        }
        Element results = XmlUtil.findSingleChildElement(workloadNode, RESULTS);
        for (Element result : XmlUtil.getElementChildren(results, RESULT)) {
          // The workload type lets an untyped primary result of an older document take the
          // workload's primary result type. A null return means the result was rejected leniently.
          WorkloadResult workloadResult = deserializeWorkloadResult(result, workloadType, behavior);
          if (workloadResult != null) {
            workload.addResult(workloadResult);
          }
        }
        set.addWorkload(workload);
      }
      state.addSet(set);
    }

    Element results = XmlUtil.findSingleChildElement(benchmark, RESULTS);
    for (Element result : XmlUtil.getElementChildren(results, RESULT)) {
      String name = textOf(result, NAME);
      ResultType type = ResultType.getByCamelCaseName(name);
      String value = textOf(result, VALUE);
      // Checked in order: an unknown name first, then a value that is not a number. Either is
      // passed to the behavior, and the result is skipped if that returns.
      if (type == ResultType.UNKNOWN) {
        behavior.reject("Unknown result " + name);
      } else if (!isNumber(value)) {
        behavior.reject("Result " + name + " with value " + value);
      } else {
        String passIndex = result.getAttribute("pass_index");
        // A missing pass_index becomes -1, but a non-numeric one throws NumberFormatException in
        // either mode. The value is parsed as a double and rounded half up, so 1234.5 becomes
        // 1235.
        state.addResult(new BenchmarkResult(passIndex.isEmpty() ? -1 : Integer.parseInt(passIndex), type,
            (int) Math.round(Double.parseDouble(value))));
      }
    }

    Element errors = XmlUtil.findSingleChildElement(benchmark, "errors");
    for (Element error : XmlUtil.getElementChildren(errors, "error")) {
      // Errors are not passed through the behavior: an unknown status name makes Status.valueOf
      // throw even in lenient mode.
      state.addRunError(new BenchmarkRunError(Status.valueOf(textOf(error, STATUS)), textOf(error, MESSAGE)));
    }
    return state;
  }

  @Override
  public String serializeSettings(List<ConcreteSetting> settings) {
    Document document = newDocument();
    // The document's root is the same settings element that is nested inside a whole run.
    document.appendChild(serializeSettings(document, settings));
    return XmlUtil.documentToString(document);
  }

  @Override
  public List<ConcreteSetting> deserializeSettingsXml(String settingsXml) {
    Document document = XmlUtil.stringToDocument(settingsXml);
    List<ConcreteSetting> settings = new ArrayList<>();
    // getElementsByTagName searches the whole tree, so setting elements are found at any depth,
    // not only directly under the root.
    NodeList settingNodes = document.getElementsByTagName(SETTING);
    for (int i = 0; i < settingNodes.getLength(); i++) {
      ConcreteSetting setting = deserializeSetting((Element) settingNodes.item(i));
      if (setting != null) {
        settings.add(setting);
      }
    }
    return settings;
  }

  @Override
  public String serializeWorkloadResult(WorkloadResult workloadResult) {
    Document document = newDocument();
    document.appendChild(serializeWorkloadResult(document, workloadResult));
    return XmlUtil.documentToString(document);
  }

  @Override
  public WorkloadResult deserializeWorkloadResult(String workloadResultXml) {
    Element result = XmlUtil.getRootElement(XmlUtil.stringToDocument(workloadResultXml), RESULT);
    // Read strictly and with no workload type. An untyped primary result therefore goes through
    // deserializeResultItem and becomes a custom item with a blank name and unit.
    return deserializeWorkloadResult(result, null, SerializerBehavior.STRICT);
  }

  private Element serializeSettings(Document document, List<ConcreteSetting> settings) {
    // Created detached; each caller appends it where it belongs.
    Element settingsNode = document.createElement(SETTINGS);
    for (ConcreteSetting setting : settings) {
      Element settingNode = append(document, settingsNode, SETTING);
      // The SettingType constant in lower case; deserializeSetting upper-cases it again to find
      // the constant.
      appendText(document, settingNode, NAME, setting.getType().name().toLowerCase(Locale.ROOT));
      appendText(document, settingNode, VALUE, setting.getStringValue());
    }
    return settingsNode;
  }

  private List<ConcreteSetting> deserializeSettings(Element settingsNode) {
    List<ConcreteSetting> settings = new ArrayList<>();
    for (Element settingNode : XmlUtil.getElementChildren(settingsNode, SETTING)) {
      ConcreteSetting setting = deserializeSetting(settingNode);
      if (setting != null) {
        settings.add(setting);
      }
    }
    return settings;
  }

  /**
   * Null for a setting of no known type.
   */
  private ConcreteSetting deserializeSetting(Element settingNode) {
    String name = textOf(settingNode, NAME);
    try {
      // A missing name reads as an empty string, which valueOf rejects like any unknown name. The
      // catch also covers an IllegalArgumentException from the ConcreteSetting constructor, which
      // is logged the same way.
      return new ConcreteSetting(SettingType.valueOf(name.toUpperCase(Locale.ROOT)), textOf(settingNode, VALUE));
    } catch (IllegalArgumentException e) {
      log.warn("Unknown setting {} left out", name);
      return null;
    }
  }

  private Element serializeWorkloadResult(Document document, WorkloadResult workloadResult) {
    Element result = document.createElement(RESULT);
    // Always written; a document without run_number reads back as run 0.
    result.setAttribute("run_number", String.valueOf(workloadResult.getRunNumber()));
    appendText(document, result, STATUS, workloadResult.getStatus().name());
    // A message is written only when present. The reader returns null when the element is absent,
    // so a null message survives a round trip.
    if (workloadResult.getMessage() != null) {
      appendText(document, result, MESSAGE, workloadResult.getMessage());
    }
    if (workloadResult.getPrimaryResultItem() != null) {
      result.appendChild(serializeResultItem(document, PRIMARY_RESULT, workloadResult.getPrimaryResultItem()));
    }
    for (WorkloadResultItem item : workloadResult.getSecondaryResultItems()) {
      result.appendChild(serializeResultItem(document, SECONDARY_RESULT, item));
    }
    return result;
  }

  private Element serializeResultItem(Document document, String elementName, WorkloadResultItem item) {
    Element node = document.createElement(elementName);
    // Any item that is not typed is cast to custom, so a third kind of WorkloadResultItem would
    // throw ClassCastException here.
    if (item instanceof TypedWorkloadResultItem) {
      node.setAttribute("result_type", ((TypedWorkloadResultItem) item).getResultType().getCamelCaseName());
    } else {
      CustomWorkloadResultItem custom = (CustomWorkloadResultItem) item;
      node.setAttribute(NAME, custom.getName());
      node.setAttribute("unit", custom.getUnit());
    }
    // Double.toString writes e.g. 12.5 or 1.0E10, and Double.parseDouble reads either back to the
    // same value.
    node.setTextContent(Double.toString(item.getValue()));
    return node;
  }

  /**
   * Null if the result is left out. A primary result without a result type (older files) is the
   * workload's primary result type.
   */
  private WorkloadResult deserializeWorkloadResult(Element result, WorkloadType workloadType,
      SerializerBehavior behavior) {
    Status status;
    try {
      // A missing or unknown status rejects the whole result, not just the field.
      status = Status.valueOf(textOf(result, STATUS));
    } catch (IllegalArgumentException e) {
      behavior.reject("Workload result with status " + textOf(result, STATUS));
      return null;
    }
    String runNumber = result.getAttribute("run_number");
    Element message = XmlUtil.findSingleChildElement(result, MESSAGE);
    // A missing run_number becomes 0, but a non-numeric one throws NumberFormatException whatever
    // the behavior.
    WorkloadResult workloadResult = new WorkloadResult(runNumber.isEmpty() ? 0 : Integer.parseInt(runNumber),
        status, message == null ? null : message.getTextContent());
    Element primary = XmlUtil.findSingleChildElement(result, PRIMARY_RESULT);
    if (primary != null) {
      // Untyped only when the element has neither result_type nor name; an element with just a
      // name is still read as a custom item.
      boolean untyped = !primary.hasAttribute("result_type") && !primary.hasAttribute(NAME);
      // For example, an untyped primary with text 57.0 in a workload read from a whole run becomes
      // a typed item of ResultTypeMapping's primary type for that workload, with value 57.0.
      // Without a workload type, it is read by deserializeResultItem.
      WorkloadResultItem item = untyped && workloadType != null
          ? new TypedWorkloadResultItem(
              ResultTypeMapping.getResultType(workloadType, ResultPosition.WORKLOAD_PRIMARY_RESULT),
              Double.parseDouble(primary.getTextContent().trim()))
          : deserializeResultItem(primary, behavior);
      if (item != null) {
        workloadResult.setPrimaryResultItem(item);
      }
    }
    for (Element secondary : XmlUtil.getElementChildren(result, SECONDARY_RESULT)) {
      WorkloadResultItem item = deserializeResultItem(secondary, behavior);
      if (item != null) {
        workloadResult.addSecondaryResultItem(item);
      }
    }
    return workloadResult;
  }

  private WorkloadResultItem deserializeResultItem(Element node, SerializerBehavior behavior) {
    // Parsed before the type check, so non-numeric text throws NumberFormatException even under
    // NOT_STRICT.
    double value = Double.parseDouble(node.getTextContent().trim());
    // Without result_type the item is custom, and a missing name or unit attribute reads as an
    // empty string.
    if (!node.hasAttribute("result_type")) {
      return new CustomWorkloadResultItem(node.getAttribute(NAME), node.getAttribute("unit"), value);
    }
    String name = node.getAttribute("result_type");
    ResultType type = ResultType.getByCamelCaseName(name);
    if (type == ResultType.UNKNOWN) {
      behavior.reject("Unknown result " + name);
      return null;
    }
    return new TypedWorkloadResultItem(type, value);
  }

  /**
   * Accepts anything Double.parseDouble accepts, including surrounding whitespace, exponent forms
   * such as 1e3, and NaN, which Math.round then stores as 0.
   */
  private static boolean isNumber(String text) {
    try {
      Double.parseDouble(text);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static String textOf(Element parent, String name) {
    Element child = XmlUtil.findSingleChildElement(parent, name);
    // Trimmed here, unlike textOf in ApplicationInfoDeserializer; a missing child gives an empty
    // string.
    return child == null ? "" : child.getTextContent().trim();
  }
}

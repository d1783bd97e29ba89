/*
 * Declares how a run model is turned into XML and back. A whole run is one DOM document, read in a
 * strict or a lenient mode. Settings lists and single workload results have their own standalone
 * string forms.
 */
package com.nornetec.arielle.serialization;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.WorkloadResult;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Writes and reads the result XML of a run (the Arielle.xml of a result package and the run state
 * the app passes between its screens), the settings XML a workload is started with and the
 * workload result XML it returns.
 */
public interface ResultSerializer {

  /**
   * The whole run: tests, application info, execution state, settings, sets with their workloads
   * and results, scores and errors.
   */
  Document serializeDocument(BenchmarkRunState benchmarkRunState);

  /**
   * Reads a run as serializeDocument wrote it; names the loaded test database does not know fail it.
   *
   * @throws IllegalArgumentException if the document is no run or names what is not known
   */
  BenchmarkRunState deserializeDocument(Document document);

  /**
   * Reads a run like deserializeDocument, but leaves out what the loaded test database does not
   * know.
   */
  BenchmarkRunState deserializeDocumentInvalid(Document document);

  /**
   * A settings document, settings/setting with name (the setting type in lower case, e.g.
   * fps_result_type) and value.
   */
  String serializeSettings(List<ConcreteSetting> settings);

  /**
   * Reads every setting element of the document; settings of unknown names are left out.
   */
  List<ConcreteSetting> deserializeSettingsXml(String settingsXml);

  /**
   * A single workload result as an XML string, in the form deserializeWorkloadResult reads back;
   * the same element also appears under each workload of a whole-run document.
   */
  String serializeWorkloadResult(WorkloadResult workloadResult);

  /**
   * @throws RuntimeException if the XML is no workload result or names an unknown result type
   */
  WorkloadResult deserializeWorkloadResult(String workloadResultXml);
}

package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.scores.Score;
import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * Data structure model for the JSON export.
 */
public interface ExportJsonModel {

  /**
   * Returns a copy of this object with only the given pass index results, that is, the
   * Scores property will only contain those entries that contain the given pass index
   * identifier.
   *
   * @return a copy of this object with only the given pass results
   */
  ExportJsonModel copyWithOnlyPass(int passIndex);

  /**
   * @return the benchmark test source ID
   */
  String getSourceId();

  /**
   * @return the result title
   */
  public String getTitle();

  /**
   * @return the result score wording label
   */
  public String getHeader();

  /**
   * @return the benchmark result score
   */
  Score getScore();

  /**
   * @return the GPU device name
   */
  public String getGpu();

  /**
   * @return the CPU device name
   */
  public String getCpu();

  /**
   * @return the benchmark test name
   */
  public String getName();

  /**
   * @return a short benchmark test description
   */
  public String getDescription();

  /**
   * @return the benchmark raw scores
   */
  ImmutableMap<PassResultTypeKey, NameValueUnitJson> getScores();

  /**
   * @return the system information details from test result
   */
  List<NameValueJson> getResultDetails();

  /**
   * @return the test run benchmark test ID
   */
  String getBenchmarkRunId();

  /**
   * @return the benchmark test settings
   */
  List<NameValueJson> getSettings();

  /**
   * @return the benchmark supported OpenCL versions
   */
  List<NameValueJson> getOpenCLs();

  /**
   * @return the GPU details
   */
  List<NameValueObjectJson> getGpuInfo();

  /**
   * @return the CPU details
   */
  List<NameValueJson> getCpuInfo();

  /**
   * @return the general information
   */
  List<NameValueJson> getGeneralInfo();

  /**
   * Stores the failure message for this result, which getError returns.
   */
  public void setError(String error);

  /**
   * The message last given to setError. The implementation starts from an empty string, not null.
   */
  String getError();

  boolean hasError();
}

/*
 * Holds one exported result as mutable fields that are filled through setters and read through the
 * ExportJsonModel getters, for serialization with Jackson. Collection fields and the error and
 * source ID start empty rather than null, while the text fields and score start null.
 * copyWithOnlyPass builds a narrowed copy through the copy constructor, and equals and hashCode
 * agree on the same fourteen fields, leaving out error, sourceId, benchmarkRunId and passIndex.
 */
package com.nornetec.arielle.export.impl;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.scores.Score;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * Data structure model for the JSON export.
 */
public final class ExportJsonModelImpl implements ExportJsonModel {

  private String title;
  private String header;
  private Score score;
  private String gpu;
  private String cpu;
  private String name;
  private String description;
  /**
   * These empty defaults matter: toString calls size() on this map and on each list below, so none
   * of them may be set to null.
   */
  private ImmutableMap<PassResultTypeKey, NameValueUnitJson> scores = ImmutableMap.of();
  private List<NameValueJson> resultDetails = ImmutableList.of();
  private List<NameValueJson> settings = ImmutableList.of();
  private List<NameValueJson> openCLs = ImmutableList.of();
  private List<NameValueObjectJson> gpuInfo = ImmutableList.of();
  private List<NameValueJson> cpuInfo = ImmutableList.of();
  private List<NameValueJson> generalInfo = ImmutableList.of();
  /**
   * An empty string means no error; hasError treats null the same way.
   */
  private String error = "";
  private String sourceId = "";
  private String benchmarkRunId;
  /**
   * -2 is the value a model keeps until copyWithOnlyPass stores a real pass index; the inclusion
   * setting asks Jackson to omit the property when it holds its default.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
  private int passIndex = -2;

  /**
   * Leaves every field at its declared default; callers then fill it through the setters.
   */
  public ExportJsonModelImpl() {}

  /**
   * Copies every field, passIndex included, by reference: the copy and the original share the same
   * map and list objects, so a list changed in place shows in both.
   */
  public ExportJsonModelImpl(ExportJsonModelImpl other) {
    passIndex = other.passIndex;
    title = other.title;
    header = other.header;
    score = other.score;
    gpu = other.gpu;
    cpu = other.cpu;
    name = other.name;
    description = other.description;
    scores = other.scores;
    resultDetails = other.resultDetails;
    settings = other.settings;
    openCLs = other.openCLs;
    gpuInfo = other.gpuInfo;
    cpuInfo = other.cpuInfo;
    generalInfo = other.generalInfo;
    error = other.error;
    sourceId = other.sourceId;
    benchmarkRunId = other.benchmarkRunId;
  }

  /**
   * Keeps only the scores entries whose key reports the requested pass index, in their original
   * order, and records that index on the copy; the original is left unchanged. Example: keys for
   * passes 0, 0 and 1 with passIndex 1 leave one entry, while passIndex 2 leaves an empty map and
   * every other field is still copied.
   */
  @Override
  public ExportJsonModel copyWithOnlyPass(int passIndex) {
    ExportJsonModelImpl copy = new ExportJsonModelImpl(this);
    ImmutableMap.Builder<PassResultTypeKey, NameValueUnitJson> builder = ImmutableMap.builder();
    for (PassResultTypeKey key : scores.keySet()) {
      if (key.getPassIndex() == passIndex) {
        builder.put(key, scores.get(key));
      }
    }
    // Assigned on the copy only, so the original keeps its full map, which the copy shared until
    // this point.
    copy.scores = builder.build();
    copy.passIndex = passIndex;
    return copy;
  }

  /**
   * Returns -2 unless this object came from copyWithOnlyPass.
   */
  public int getPassIndex() {
    return passIndex;
  }

  @Override
  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  @Override
  public Score getScore() {
    return score;
  }

  public void setScore(Score score) {
    this.score = score;
  }

  @Override
  public String getGpu() {
    return gpu;
  }

  public void setGpu(String gpu) {
    this.gpu = gpu;
  }

  @Override
  public String getCpu() {
    return cpu;
  }

  public void setCpu(String cpu) {
    this.cpu = cpu;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public ImmutableMap<PassResultTypeKey, NameValueUnitJson> getScores() {
    return scores;
  }

  /**
   * Stores the map as given; copyWithOnlyPass later filters it by each key's pass index.
   */
  public void setScores(ImmutableMap<PassResultTypeKey, NameValueUnitJson> scoresWithUnits) {
    scores = scoresWithUnits;
  }

  @Override
  public List<NameValueJson> getResultDetails() {
    return resultDetails;
  }

  public void setResultDetails(List<NameValueJson> resultDetails) {
    this.resultDetails = resultDetails;
  }

  @Override
  public String getBenchmarkRunId() {
    return benchmarkRunId;
  }

  public void setBenchmarkRunId(String id) {
    benchmarkRunId = id;
  }

  @Override
  public List<NameValueJson> getSettings() {
    return settings;
  }

  public void setSettings(List<NameValueJson> settings) {
    this.settings = settings;
  }

  @Override
  public List<NameValueJson> getOpenCLs() {
    return openCLs;
  }

  public void setOpenCLs(List<NameValueJson> openCLs) {
    this.openCLs = openCLs;
  }

  @Override
  public List<NameValueObjectJson> getGpuInfo() {
    return gpuInfo;
  }

  public void setGpuInfo(List<NameValueObjectJson> gpuInfo) {
    this.gpuInfo = gpuInfo;
  }

  @Override
  public List<NameValueJson> getCpuInfo() {
    return cpuInfo;
  }

  public void setCpuInfo(List<NameValueJson> cpuInfo) {
    this.cpuInfo = cpuInfo;
  }

  @Override
  public List<NameValueJson> getGeneralInfo() {
    return generalInfo;
  }

  @Override
  public void setError(String error) {
    this.error = error;
  }

  @Override
  public String getError() {
    return error;
  }

  @Override
  public boolean hasError() {
    // A null and an empty error both count as none, so setError(null) and setError("") clear an
    // error alike.
    return error != null && !error.isEmpty();
  }

  public void setGeneralInfo(List<NameValueJson> generalInfo) {
    this.generalInfo = generalInfo;
  }

  /**
   * Each field is compared null-aware: both null counts as equal, one null as different. Because
   * passIndex is not compared, two copyWithOnlyPass results for different passes are equal
   * whenever their filtered scores match, for instance when both are empty.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof also rejects null, so equals(null) returns false here.
    if (!(o instanceof ExportJsonModelImpl)) {
      return false;
    }

    ExportJsonModelImpl that = (ExportJsonModelImpl) o;

    if ((cpu != null) ? !cpu.equals(that.cpu) : (that.cpu != null)) {
      return false;
    }
    if ((cpuInfo != null) ? !cpuInfo.equals(that.cpuInfo) : (that.cpuInfo != null)) {
      return false;
    }
    if ((description != null) ? !description.equals(that.description) : (that.description != null)) {
      return false;
    }
    if ((generalInfo != null) ? !generalInfo.equals(that.generalInfo)
        : (that.generalInfo != null)) {
      return false;
    }
    if ((gpu != null) ? !gpu.equals(that.gpu) : (that.gpu != null)) {
      return false;
    }
    if ((gpuInfo != null) ? !gpuInfo.equals(that.gpuInfo) : (that.gpuInfo != null)) {
      return false;
    }
    if ((header != null) ? !header.equals(that.header) : (that.header != null)) {
      return false;
    }
    if ((name != null) ? !name.equals(that.name) : (that.name != null)) {
      return false;
    }
    if ((openCLs != null) ? !openCLs.equals(that.openCLs) : (that.openCLs != null)) {
      return false;
    }
    if ((score != null) ? !score.equals(that.score) : (that.score != null)) {
      return false;
    }
    if ((settings != null) ? !settings.equals(that.settings) : (that.settings != null)) {
      return false;
    }
    if ((scores != null) ? !scores.equals(that.scores) : (that.scores != null)) {
      return false;
    }
    if ((resultDetails != null) ? !resultDetails.equals(that.resultDetails)
        : (that.resultDetails != null)) {
      return false;
    }
    // The last check is negated once more, so the method returns true only when title also
    // matches.
    return !((title != null) ? !title.equals(that.title) : (that.title != null));
  }

  /**
   * Mixes the same fields that equals compares, with null counting as 0 and each step multiplying
   * by 31, so equal models always hash alike; because error is left out, calling setError does not
   * change the hash.
   */
  @Override
  public int hashCode() {
    int result = (title != null) ? title.hashCode() : 0;
    result = 31 * result + ((header != null) ? header.hashCode() : 0);
    result = 31 * result + ((score != null) ? score.hashCode() : 0);
    result = 31 * result + ((gpu != null) ? gpu.hashCode() : 0);
    result = 31 * result + ((cpu != null) ? cpu.hashCode() : 0);
    result = 31 * result + ((name != null) ? name.hashCode() : 0);
    result = 31 * result + ((description != null) ? description.hashCode() : 0);
    result = 31 * result + ((scores != null) ? scores.hashCode() : 0);
    result = 31 * result + ((resultDetails != null) ? resultDetails.hashCode() : 0);
    result = 31 * result + ((settings != null) ? settings.hashCode() : 0);
    result = 31 * result + ((openCLs != null) ? openCLs.hashCode() : 0);
    result = 31 * result + ((gpuInfo != null) ? gpuInfo.hashCode() : 0);
    result = 31 * result + ((cpuInfo != null) ? cpuInfo.hashCode() : 0);
    result = 31 * result + ((generalInfo != null) ? generalInfo.hashCode() : 0);
    return result;
  }

  /**
   * Prints collection sizes instead of their contents; resultDetails appears under the label
   * systemInfo, and benchmarkRunId and passIndex are not shown.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("title", title)
        .add("header", header)
        .add("score", score)
        .add("gpu", gpu)
        .add("cpu", cpu)
        .add("name", name)
        .add("description", description)
        .add("scores", scores.size())
        .add("systemInfo", resultDetails.size())
        .add("settings", settings.size())
        .add("openCLs", openCLs.size())
        .add("gpuInfo", gpuInfo.size())
        .add("cpuInfo", cpuInfo.size())
        .add("generalInfo", generalInfo.size())
        .add("error", error)
        .add("sourceId", sourceId)
        .toString();
  }
}

/*
 * Jackson binds a family resource onto this class through the private annotated fields, via
 * TestDbJsonUtil.deserializeTestFamily. The getters return the bound lists as they are, and a list
 * stays null when the resource omits its key.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.List;

/**
 * A family resource: its tests, each as {"benchmarkTestFamily", "preset" (short name), optional
 * "battery"}, and the base names of the result type resources of its tests.
 */
public final class TestDbBmTestFamily {

  @JsonProperty
  private List<TestAndPresetType> testAndPresetTypes;
  @JsonProperty
  private List<String> resultTypesResources;

  public List<TestAndPresetType> getTestAndPresetTypes() {
    return testAndPresetTypes;
  }

  public List<String> getResultTypesResources() {
    return resultTypesResources;
  }
}

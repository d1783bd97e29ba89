/*
 * The tests are resolved during parsing by the deserializer that
 * TestDbJsonUtil.getResultTypeMapper installs, so an unknown name fails the read; an absent key
 * leaves the empty list.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * The tests a group of result types belongs to, by Java constant name.
 */
public final class TestDbResultTypeGroupKey {

  @JsonProperty
  private ImmutableList<TestAndPresetType> testAndPresetTypes = ImmutableList.of();

  public ImmutableList<TestAndPresetType> getTestAndPresetTypes() {
    return testAndPresetTypes;
  }
}

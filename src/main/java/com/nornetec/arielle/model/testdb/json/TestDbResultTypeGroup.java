/*
 * Binds one group of a result type resource: a key listing tests, and the result types that belong
 * to those tests. Jackson fills a declared Map as a LinkedHashMap, which keeps the order of the
 * resource.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One group of a result type resource: result types by Java constant name, in resource order,
 * and the tests they belong to.
 */
public final class TestDbResultTypeGroup {

  @JsonProperty
  private TestDbResultTypeGroupKey resultTypeGroupKey;
  @JsonProperty
  private Map<String, TestDbResultType> resultTypesByJavaConstantName;

  public TestDbResultTypeGroupKey getResultTypeGroupKey() {
    return resultTypeGroupKey;
  }

  public Map<String, TestDbResultType> getResultTypesByJavaConstantName() {
    return resultTypesByJavaConstantName;
  }
}

/*
 * Jackson binds one result type entry of a resource onto these fields, keeping each field
 * initializer's value when the key is absent. So an omitted orderingPriority or decimals is 0, and
 * an omitted camelCaseName, uiName or resultBaseType stays null.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.internal.Unit;

/**
 * A result type as its resource defines it; the unit defaults to UNITLESS and decimals to 0.
 */
public final class TestDbResultType {

  @JsonProperty
  private String camelCaseName;
  @JsonProperty
  private String uiName;
  @JsonProperty
  private ResultBaseType resultBaseType;
  /**
   * Jackson constructs the object before filling it, so this default survives unless the resource
   * sets a unit.
   */
  @JsonProperty
  private Unit unit = Unit.UNITLESS;
  @JsonProperty
  private int decimals;
  @JsonProperty
  private int orderingPriority;

  public String getCamelCaseName() {
    return camelCaseName;
  }

  public String getUiName() {
    return uiName;
  }

  public ResultBaseType getResultBaseType() {
    return resultBaseType;
  }

  public Unit getUnit() {
    return unit;
  }

  public int getDecimals() {
    return decimals;
  }

  public int getOrderingPriority() {
    return orderingPriority;
  }
}

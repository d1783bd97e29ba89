/*
 * Ties a unit, a variable and a data variant to a reduction of one sample's series values;
 * UiDataBuilder picks series by getVariableType and calls getValue once per kept sample.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

import java.util.List;

/**
 * What a chart shows of the monitoring data: the series of one variable, in one unit, as one data
 * variant.
 */
public abstract class UiDataType {

  /**
   * The unit is only carried along; getValue in the shown subclasses never reads it.
   */
  private final UnitType unitType;
  private final VariableType variableType;
  private final DataVariant dataVariant;

  /**
   * Only subclasses create instances, and the three values are fixed once set.
   */
  protected UiDataType(UnitType unitType, VariableType variableType, DataVariant dataVariant) {
    this.unitType = unitType;
    this.variableType = variableType;
    this.dataVariant = dataVariant;
  }

  public UnitType getUnitType() {
    return unitType;
  }

  public VariableType getVariableType() {
    return variableType;
  }

  public DataVariant getDataVariant() {
    return dataVariant;
  }

  /**
   * The shown value of one sample from the values the variable's series have there (none, if no
   * series has one), in series order.
   */
  abstract Object getValue(List<String> values);
}

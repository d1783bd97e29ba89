/*
 * Maps a variable type to the data type that charts use: EVENTS as raw text, and every other
 * variable as a numeric mean with its unit taken from a fixed table.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * The chart data types of a product's result view: each variable in its unit, as the mean of the
 * variable's series. Every product shows them alike.
 */
public class UiDataTypes {

  /**
   * The product is not read, so every instance answers alike.
   */
  public UiDataTypes(Product product) {
  }

  public UiDataType getBy(VariableType variableType) {
    if (variableType == VariableType.EVENTS) {
      // Events are shown as text, so RAW is fixed and their unit is UNKNOWN.
      return new UiDataTypeText(UnitType.UNKNOWN, variableType, DataVariant.RAW);
    }
    return new UiDataTypeSimple(getUnit(variableType), variableType, DataVariant.AVERAGE);
  }

  private static UnitType getUnit(VariableType variableType) {
    switch (variableType) {
      case BATTERY_LEVEL:
      case CPU_LOAD:
        return UnitType.PERCENTAGE;
      case CPU_FREQUENCY:
        return UnitType.MHZ;
      case FRAMES_PER_SECOND:
      case FRAMES_PER_SECOND_AVG_PER_LOOP:
        return UnitType.FRAMES_PER_SECOND;
      default:
        // A variable missing from the table gets UNKNOWN rather than failing.
        return UnitType.UNKNOWN;
    }
  }
}

/*
 * Passes the first non-null series value through unchanged.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

import java.util.List;

/**
 * Text, e.g. events: the first series' value at the sample, null where there is none.
 */
public class UiDataTypeText extends UiDataType {

  public UiDataTypeText(UnitType unitType, VariableType variableType, DataVariant dataVariant) {
    super(unitType, variableType, dataVariant);
  }

  @Override
  String getValue(List<String> values) {
    // The data variant is never read here, so RAW and any other variant give the same text.
    return values.isEmpty() ? null : values.get(0);
  }
}

/*
 * Parses each value as a double and folds the values by the data variant.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

import java.util.List;

/**
 * Numbers: the first series' value (RAW), or the highest, lowest or mean value of the variable's
 * series at the sample; NaN where no series has a value.
 */
public class UiDataTypeSimple extends UiDataType {

  public UiDataTypeSimple(UnitType unitType, VariableType variableType, DataVariant dataVariant) {
    super(unitType, variableType, dataVariant);
  }

  @Override
  Double getValue(List<String> values) {
    if (values.isEmpty()) {
      return Double.NaN;
    }
    // The start values are the identities of max and min, and 0 for the running mean.
    double result = getDataVariant() == DataVariant.HIGH ? Double.NEGATIVE_INFINITY
        : getDataVariant() == DataVariant.LOW ? Double.POSITIVE_INFINITY : 0;
    for (String value : values) {
      double v = Double.parseDouble(value);
      switch (getDataVariant()) {
        case RAW:
          // RAW returns on the first value, so the later series are never parsed.
          return v;
        case HIGH:
          result = Math.max(result, v);
          break;
        case LOW:
          result = Math.min(result, v);
          break;
        default:
          // Every variant other than RAW, HIGH and LOW, AVERAGE among them, lands here; the values
          // 2 and 4 add 1 and then 2, giving 3.
          result += v / values.size();
      }
    }
    return result;
  }
}

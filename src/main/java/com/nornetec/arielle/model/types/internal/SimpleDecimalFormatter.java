/*
 * Formats through String.format in Locale.ENGLISH, so the decimal separator is always a point
 * whatever the default locale is; the suffix comes from the Unit.
 */
package com.nornetec.arielle.model.types.internal;

import java.util.Locale;

/**
 * Shows a value with a fixed number of decimals and a point as separator, e.g. 12.345 with one
 * decimal gives "12.3".
 */
public final class SimpleDecimalFormatter implements ResultValueFormatter {

  private final Unit unit;
  private final int decimals;

  public SimpleDecimalFormatter(Unit unit, int decimals) {
    this.unit = unit;
    this.decimals = decimals;
  }

  @Override
  public String formatForUiWithoutSuffixUnit(double value) {
    // decimals is spliced into the pattern, so 2 gives %.2f; %f rounds half up, so 0.125 with 2
    // decimals shows 0.13.
    return String.format(Locale.ENGLISH, "%." + decimals + "f", value);
  }

  @Override
  public String getSuffixEnglishUnit() {
    return unit.getEnglishSuffix();
  }
}

/*
 * Holds one row of the JSON export whose value carries a unit, such as a score; equality and hash
 * cover the name, value and unit together.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.base.Objects;

/**
 * A labelled value with its unit, e.g. a score of the JSON export.
 */
public final class NameValueUnitJson {

  private final String name;
  private final String value;
  private final String unit;

  public NameValueUnitJson(String name, String value, String unit) {
    this.name = name;
    this.value = value;
    this.unit = unit;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NameValueUnitJson)) {
      return false;
    }
    NameValueUnitJson that = (NameValueUnitJson) o;
    return Objects.equal(name, that.name) && Objects.equal(value, that.value) && Objects.equal(unit, that.unit);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value, unit);
  }

  @Override
  public String toString() {
    // Value and unit are joined with no space, so value "120" and unit "fps" give "name=120fps"; a
    // null unit prints as "null".
    return name + "=" + value + unit;
  }
}

/*
 * Stores every setting value as text and parses it on each read, so one type holds boolean,
 * integer and string settings alike.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;

/**
 * A setting with its value as text: booleans as "true" or "false", numbers in decimal.
 */
public final class ConcreteSetting implements Setting {

  private final SettingType type;
  private final String value;

  public ConcreteSetting(SettingType type, String value) {
    this.type = type;
    this.value = value;
  }

  public ConcreteSetting(SettingType type, boolean value) {
    this(type, String.valueOf(value));
  }

  public ConcreteSetting(SettingType type, int value) {
    this(type, String.valueOf(value));
  }

  @Override
  public SettingType getType() {
    return type;
  }

  @Override
  public String getStringValue() {
    return value;
  }

  @Override
  public boolean getBooleanValue() {
    // Any text other than "true" in any letter case reads as false, including null and numbers
    // such as "1".
    return Boolean.parseBoolean(value);
  }

  /**
   * @throws NumberFormatException if the value is not a decimal integer
   */
  @Override
  public int getIntValue() {
    // For example, "1.5", or a value made from a boolean such as "true", throws here.
    return Integer.parseInt(value);
  }

  @Override
  public String toString() {
    return type + "=" + value;
  }
}

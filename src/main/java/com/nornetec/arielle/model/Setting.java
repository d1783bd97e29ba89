/*
 * Read access to one setting: its type and its value read as a string, a boolean or an int.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;

/**
 * A setting of a run, a workload set or a workload. The value is kept as text.
 */
public interface Setting {

  SettingType getType();

  String getStringValue();

  boolean getBooleanValue();

  int getIntValue();
}

/*
 * Immutable pair of an info item type and its text value, implementing InfoItem with plain field
 * getters.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.types.InfoItemType;

public final class InfoItemImpl implements InfoItem {

  private final InfoItemType type;
  private final String value;

  public InfoItemImpl(InfoItemType type, String value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public InfoItemType getType() {
    return type;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Prints as type=value, using the type's own toString.
    return type + "=" + value;
  }
}

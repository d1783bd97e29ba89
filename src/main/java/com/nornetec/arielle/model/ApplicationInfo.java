/*
 * Keeps one info item per type in a map keyed by the item's own type, so setting an item whose
 * type is already present replaces the earlier item.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.InfoItemType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application info of a run: at most one item of each type.
 */
public final class ApplicationInfo {

  /**
   * A LinkedHashMap keeps insertion order; replacing an item keeps its type at its first position,
   * because put on an existing key does not reorder.
   */
  private final Map<InfoItemType, InfoItem> items = new LinkedHashMap<>();

  /**
   * Returns null if the run has no item of the type.
   */
  public InfoItem getInfoItem(InfoItemType type) {
    return items.get(type);
  }

  /**
   * Adds the item, replacing any item of the same type.
   */
  public void setInfo(InfoItem item) {
    items.put(item.getType(), item);
  }

  /**
   * The items in the order their types were first set.
   */
  public ImmutableList<InfoItem> getInfoItems() {
    return ImmutableList.copyOf(items.values());
  }

  @Override
  public String toString() {
    return items.values().toString();
  }
}

/*
 * ApplicationInfo keys items by getType and keeps one per type.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.InfoItemType;

/**
 * One item of a run's application info.
 */
public interface InfoItem {

  InfoItemType getType();

  String getValue();
}

/*
 * Keeps one level's settings in a list and looks them up by type with a linear scan. set either
 * replaces an entry in place, keeping its position, or appends, so set alone never leaves two
 * entries of one type.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.SettingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The settings of one level (run, workload set or workload), at most one of each type, in the
 * order they were first set.
 */
final class SettingList {

  private final List<ConcreteSetting> settings = new ArrayList<>();

  ConcreteSetting get(SettingType type) {
    for (ConcreteSetting setting : settings) {
      if (setting.getType() == type) {
        return setting;
      }
    }
    return null;
  }

  void set(ConcreteSetting newSetting) {
    for (int i = 0; i < settings.size(); i++) {
      if (settings.get(i).getType() == newSetting.getType()) {
        settings.set(i, newSetting);
        return;
      }
    }
    settings.add(newSetting);
  }

  void remove(SettingType type) {
    // Uses an explicit iterator so entries can be removed during the walk; it removes every entry
    // of the type, although set keeps at most one.
    for (Iterator<ConcreteSetting> it = settings.iterator(); it.hasNext(); ) {
      if (it.next().getType() == type) {
        it.remove();
      }
    }
  }

  ImmutableList<ConcreteSetting> asList() {
    return ImmutableList.copyOf(settings);
  }
}

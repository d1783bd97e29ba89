/*
 * One workload within a set, holding its own settings and an ordered list of results. Effective
 * settings come from three SettingList levels reached through parent links: the run (the parent's
 * parent), the set, then this workload. Callers append results, and findCustomResults reads them
 * back per pass to turn custom items into Score values.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A workload of a run, with its own settings and the results of its runs. A setting of its set or
 * of the run applies to it too, unless it has its own of that type.
 */
public final class Workload {

  private final WorkloadType type;
  private final WorkloadSet parent;
  private final SettingList settings = new SettingList();
  private final List<WorkloadResult> results = new ArrayList<>();

  /**
   * The workload is not added to the set; addWorkload does that.
   */
  public Workload(WorkloadType type, WorkloadSet parent) {
    // Parent must be non-null and must itself have a run, because every settings lookup
    // dereferences parent and parent.getParent().
    this.type = type;
    this.parent = parent;
  }

  public WorkloadType getType() {
    return type;
  }

  public WorkloadSet getParent() {
    return parent;
  }

  /**
   * The settings in effect: the run's, then the set's, then the workload's own; a later level
   * replaces a setting of the same type.
   */
  public ImmutableList<ConcreteSetting> getSettings() {
    // LinkedHashMap keeps the position where a type was first inserted while put overwrites the
    // value, so a workload override of a run setting stays where the run setting appeared. For
    // example, run {A=1, B=2} and workload {B=3} give [A=1, B=3].
    Map<SettingType, ConcreteSetting> inEffect = new LinkedHashMap<>();
    for (SettingList level : ImmutableList.of(parent.getParent().settings, parent.settings, settings)) {
      for (ConcreteSetting setting : level.asList()) {
        inEffect.put(setting.getType(), setting);
      }
    }
    return ImmutableList.copyOf(inEffect.values());
  }

  /**
   * The setting in effect of the type, or null if no level has one.
   */
  public ConcreteSetting getSettingByType(SettingType settingType) {
    // Searches in the opposite order to getSettings, nearest level first, so the first hit is the
    // same setting getSettings would keep for that type.
    for (SettingList level : ImmutableList.of(settings, parent.settings, parent.getParent().settings)) {
      ConcreteSetting setting = level.get(settingType);
      if (setting != null) {
        return setting;
      }
    }
    return null;
  }

  /**
   * The workload's own settings, without its set's and the run's.
   */
  public ImmutableList<ConcreteSetting> getOwnSettings() {
    return settings.asList();
  }

  /**
   * Sets the workload's own setting, replacing its own one of the same type.
   */
  public void setSetting(ConcreteSetting setting) {
    settings.set(setting);
  }

  /**
   * Removes the workload's own setting; the set's and the run's stay.
   */
  public void removeSettingByType(SettingType settingType) {
    settings.remove(settingType);
  }

  public void addResult(WorkloadResult result) {
    results.add(result);
  }

  public ImmutableList<WorkloadResult> getResults() {
    return ImmutableList.copyOf(results);
  }

  /**
   * The custom (untyped) secondary values of the results of the given pass.
   */
  public ImmutableList<Score> findCustomResults(int passIndex) {
    ImmutableList.Builder<Score> scores = ImmutableList.builder();
    for (WorkloadResult result : results) {
      // The run number serves as the pass index here, so results of other passes are skipped.
      if (result.getRunNumber() == passIndex) {
        for (WorkloadResultItem item : result.getSecondaryResultItems()) {
          // Typed items and the primary item are ignored; only secondary custom items become
          // Scores, keeping their name, value and unit.
          if (item instanceof CustomWorkloadResultItem) {
            CustomWorkloadResultItem custom = (CustomWorkloadResultItem) item;
            scores.add(new Score(custom.getName(), custom.getValue(), custom.getUnit()));
          }
        }
      }
    }
    return scores.build();
  }

  @Override
  public String toString() {
    return type.getName() + " " + settings.asList() + " " + results;
  }
}

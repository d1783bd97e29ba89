/*
 * Read-only view of a workload's settings keyed by WorkloadSettingId, with accessors that turn the
 * stored value objects into int, boolean or String. Groups of settings can be pulled out by
 * category through getForTypes, or all of them as a list or map.
 */
package com.nornetec.dmandroid.workload.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;

import java.util.Collection;
import java.util.List;

public interface WorkloadSettings extends Cloneable {

    ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getForTypes(Collection<WorkloadSettingType> type);


    String getLicenseKey();


    int getEglMsaa();


    int getEglColorBpp();


    int getEglDepthBpp();


    public int getFpsLogInterval();


    public List<Float> getImageDumpTimes();


    ImmutableList<WorkloadSetting> getSettingsList();

    ImmutableMap<WorkloadSettingId, WorkloadSetting> getSettingsMap();

    //
    // Transform settings to application types.
    //

    int getIntSetting(WorkloadSetting workloadSetting);

    boolean getBooleanSetting(WorkloadSetting workloadSetting);

    String getStringSetting(WorkloadSettingId workloadSettingId);

    WorkloadSetting getSetting(WorkloadSettingId workloadSettingId);

    /**
     * In WorkloadSettingsImpl the copy shares the immutable settings map and the image dump time
     * list with the original.
     */
    public WorkloadSettings cloneSettings();

    public boolean isDevelopmentDataPaths();
}

/*
 * Collects WorkloadSetting values in a TreeMap prefilled with each id's default, lets callers
 * overwrite entries from plain values, GUI values, presets, XML strings, the CPU count or a
 * workload's config path, then hands the map and the image dump times to a new
 * WorkloadSettingsImpl. A later put for the same id replaces an earlier one, so the last call
 * wins. The map keeps its contents after build, so one builder can produce several settings
 * objects.
 */
package com.nornetec.dmandroid.workload.model;

import com.nornetec.booga.util.SystemInfoUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WorkloadSettingsBuilder {

    private final Map<WorkloadSettingId, WorkloadSetting> settings = new TreeMap<>();
    private List<Float> imageDumpTimes;


    public WorkloadSettingsBuilder() {
        // Set defaults
        for (WorkloadSettingId settingId : WorkloadSettingId.values()) {
            // Every id has an entry from the start, so the defaults-filling step in
            // WorkloadSettingsImpl finds nothing left to add.
            settings.put(settingId, WorkloadSetting.makeDefault(settingId));
        }
    }


    public WorkloadSettings build() {
        WorkloadSettingsImpl settingsBuilt = new WorkloadSettingsImpl(settings);
        settingsBuilt.setImageDumpTimes(imageDumpTimes);
        return settingsBuilt;
    }

    public WorkloadSettingsBuilder setSetting(WorkloadSettingId settingId, Object value) {
        this.settings.put(settingId, WorkloadSetting.make(settingId, value));
        return this;
    }

    public WorkloadSettingsBuilder setPresetSettings(Preset preset) {
        for(WorkloadSettingId settingId : preset.getSettings().keySet()) {
            this.settings.put(settingId, WorkloadSetting.make(settingId, preset.getSettings().get(settingId)));
        }
        return this;
    }


    public WorkloadSettingsBuilder setSettingFromGui(WorkloadSettingId settingId, Object value) {
        this.settings.put(settingId, WorkloadSetting.makeFromGui(settingId, value));
        return this;
    }


    /**
     * The processor count is stored as is; getThreadCount still returns 1 when FORCE_SINGLE_THREAD
     * is true.
     */
    public WorkloadSettingsBuilder setThreadCountByDetectedCpuCount() {
        return setSetting(WorkloadSettingId.THREAD_COUNT, SystemInfoUtil.getAvailableProcessors());
    }


    public WorkloadSettingsBuilder setConfigXmlPath(WorkloadEnum workload) {
        return setSetting(WorkloadSettingId.CONFIG_XML_PATH, workload.getNativeConfigXmlPath());
    }


    public void setSettingFromXmlString(WorkloadSettingId setting, String value) {
        // Booleans are stored in XML as integers, 1 meaning true.
        Class<? extends Object> clazz = setting.getValueClass();
        Object actualValue;

        // The type comes from the default value's class; anything other than Boolean, Integer or
        // String ends in IllegalArgumentException. Example for a boolean setting: "1" gives true,
        // "0" or "2" give false, and a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if (clazz == Boolean.class) {
            actualValue = Integer.valueOf(value) == 1;
        }
        else if (clazz == Integer.class) {
            actualValue = Integer.valueOf(value);
        }
        else if (clazz == String.class) {
            actualValue = value;
        }
        else {
            throw new IllegalArgumentException("Unsupported setting value type:" + clazz);
        }

        setSetting(setting, actualValue);
    }


    /**
     * The list is kept by reference and passed on unchanged by build.
     */
    public void setImageDumpTimes(List<Float> imageDumpTimes) {
        this.imageDumpTimes = imageDumpTimes;
    }
}

/*
 * Collects values for one workload's settings into a TreeMap sorted by setting id, and build
 * passes that map with the workload to WorkloadSettingsImpl. Values come in directly, through the
 * GUI variant, from the detected processor count, or as XML strings parsed by the type of the
 * setting's default. Setting the same id twice keeps the last value.
 */
package com.nornetec.booga.model;

import com.nornetec.booga.model.impl.WorkloadSettingsImpl;
import com.nornetec.booga.util.SystemInfoUtil;

import java.util.Map;
import java.util.TreeMap;

public class WorkloadSettingsBuilder {

    public WorkloadSettingsBuilder(Workload workload) {
        this.workload = workload;
    }

    public WorkloadSettings build() {
        WorkloadSettingsImpl settingsBuilt = new WorkloadSettingsImpl(workload, settings);
        return settingsBuilt;
    }

    public WorkloadSettingsBuilder setSetting(WorkloadSettingId id,
            Object value) {
        settings.put(id, WorkloadSetting.make(id, value));
        return this;
    }
    
    public WorkloadSettingsBuilder setSettingFromGui(WorkloadSettingId id,
            Object value) {
        settings.put(id, WorkloadSetting.makeFromGui(id, value));
        return this;
    }

    public WorkloadSettingsBuilder setThreadCountByDetectedCpuCount() {
        // Stores the processor count reported by SystemInfoUtil as THREAD_COUNT, overriding its
        // hardware-dependent default of 0.
        setSetting(WorkloadSettingId.THREAD_COUNT, SystemInfoUtil.getAvailableProcessors());
        return this;
    }
    
    // Boolean settings are given as "1" for true, any other number for false.
    public void setSettingFromXmlString(WorkloadSettingId id, String settingString) {
        // For a Boolean setting such as BLOOM, "1" gives true and "0" or "2" give false.
        // Non-numeric text, including "true", makes Integer.valueOf throw NumberFormatException,
        // as it does for Integer settings.
        Class<? extends Object> valueClass = id.getValueClass();
        Object valueParsed = null;
        if (valueClass == Boolean.class) {
            valueParsed = (Integer.valueOf(settingString) == 1);
        } else if (valueClass == Integer.class) {
            valueParsed = Integer.valueOf(settingString);
        } else if (valueClass == String.class) {
            valueParsed = settingString;
        } else if (valueClass == SortedFloatListSettingValue.class) {
            valueParsed = new SortedFloatListSettingValue(settingString);
        } else {
            // Any default class other than the four handled above is rejected here.
            throw new IllegalArgumentException("Unsupported setting value type:" + valueClass);
        }
        
        setSetting(id, valueParsed);
    }
    
    public Workload getWorkload() {
    	return workload;
    }

	private final Map<WorkloadSettingId, WorkloadSetting> settings = new TreeMap<WorkloadSettingId, WorkloadSetting>();
	private final Workload workload;
}

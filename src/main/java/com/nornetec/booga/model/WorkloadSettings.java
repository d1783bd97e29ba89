package com.nornetec.booga.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;

import java.util.Collection;

/**
 * 
 * Represents an immutable set of settings for a Benchmark run. Mostly used to
 * store various Booga settings.
 */

public interface WorkloadSettings extends Cloneable {

	/**
	 * Returns a separate WorkloadSettings object of the same type.
	 */
	WorkloadSettings cloneSettings();

	// NOTE: this only returns settings set explicitly in this WorkloadSettings.
    ImmutableList<WorkloadSetting> getSettingsList();
    
    // NOTE: this returns settings set explicitly in this WorkloadSettings plus defaults for the others.
    ImmutableList<WorkloadSetting> getSettingsListWithDefaults();
	
    // NOTE: this only returns settings set explicitly in this WorkloadSettings.
	ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getSettingsMap();
    
    // NOTE: this returns settings set explicitly in this WorkloadSettings plus defaults for the others.
    ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getSettingsMapWithDefaults();
		
	WorkloadSetting getSetting(WorkloadSettingId id);
	
	/**
	 * The result holds only the ids whose type is in the given collection.
	 */
	ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getForTypes(Collection<WorkloadSettingType> types);

	/**
	 * Use the getter matching the id's getValueClass(), e.g. getIntSetting for THREAD_COUNT and
	 * getBooleanSetting for BLOOM.
	 */
	boolean getBooleanSetting(WorkloadSettingId id);
	int getIntSetting(WorkloadSettingId id);
	String getStringSetting(WorkloadSettingId id);
	
	// BDP
    int getFpsLogInterval();
    int getEglMsaa();
    int getEglColorBpp();
    int getEglDepthBpp();
}

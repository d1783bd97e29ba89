/*
 * Presets carry a suffix appended to score and workload names and a map of setting overrides; only
 * EXTREME has overrides.
 */
package com.nornetec.dmandroid.workload.model;

import com.google.common.collect.ImmutableMap;

public enum Preset {
	PERFORMANCE(""),
    /**
     * Raises texture and post-processing quality and sets the rendering width to 1920.
     */
    EXTREME("X", ImmutableMap.<WorkloadSettingId, Object>of(
            WorkloadSettingId.QUALITY_TEXTURES, true,
            WorkloadSettingId.QUALITY_POST_PROCESSING, true,
            WorkloadSettingId.RENDERING_RESOLUTION_WIDTH, 1920)),
    CUSTOM("C");

    private String scoreId;
    private ImmutableMap<WorkloadSettingId, Object> settings;
    
    /**
     * Presets without overrides get an empty map, so getSettings never returns null.
     */
    Preset(String scoreId)
    {
        this.scoreId = scoreId;
        this.settings = ImmutableMap.of();
    }
    
    Preset(String scoreId, ImmutableMap<WorkloadSettingId, Object> settings)
    {
        this.scoreId = scoreId;
        this.settings = settings;
    }
    
    public ImmutableMap<WorkloadSettingId, Object> getSettings()
    {
     return settings;   
    }
    
    public String getScoreId()
    {
        return scoreId;
    }
}

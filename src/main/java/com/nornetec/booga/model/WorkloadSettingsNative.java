/*
 * Declares typed getters for a subset of the settings in WorkloadSettingId. Culling and drawing
 * are phrased as disable flags, matching their inverted GUI form, and a rendering height getter
 * has no matching setting id.
 */
package com.nornetec.booga.model;

public interface WorkloadSettingsNative {
    String getConfigXmlPath();
    
    boolean isBloom();
    boolean isDepthFog();
    boolean isMotionBlur();
    boolean isTrilinearFiltering();
    
    boolean isQualityTextures();
    boolean isQualityPostProcessing();
    
    boolean isDisableCull();
    boolean isDisableDraw();
    
    int getThreadCount();
    boolean isLooping(); 
    
    String getWatermark();
    String getLicenseKey();
    
    int getRenderingResolutionWidth();
    int getRenderingResolutionHeight();
    
    int getLoopCount();
    
    boolean isLoadingScreenEnabled();
    
    int getFirstFrame();
    int getFrameCount();
    int getFixedFps();
    int getTimelineFixedFps();
}

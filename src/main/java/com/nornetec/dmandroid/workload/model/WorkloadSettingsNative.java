/*
 * The accessors give the stored model in the form the native side asks for: culling and drawing
 * appear as disable flags, and in WorkloadSettingsImpl the thread count already folds in
 * FORCE_SINGLE_THREAD.
 */
package com.nornetec.dmandroid.workload.model;

/**
 * View to workload settings for native code.
 */
public interface WorkloadSettingsNative {

    int getThreadCount();

    boolean isLooping();

    boolean isBloom();

    boolean isDepthFog();

    boolean isMotionBlur();

    boolean isTrilinearFiltering();

    boolean isQualityTextures();

    boolean isQualityPostProcessing();

    boolean isDisableCull();

    boolean isDisableDraw();

    String getConfigXmlPath();

    String getWatermark();

    String getLicenseKey();

    int getRenderingResolutionWidth();

    int getRenderingResolutionHeight();

    int getLoopCount();

    boolean isLoadingScreenEnabled();

    int getFirstFrame();

    int getFrameCount();

    int getFixedFps();
}

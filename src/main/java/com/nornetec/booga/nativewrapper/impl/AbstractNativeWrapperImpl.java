/*
 * Forwards each NativeWrapperInterface call one-to-one to a native method. The only additions are
 * the lock file path and the apiOverhead flag, both fixed at construction, which are passed to
 * setSettings. Because the library is loaded in the static initializer, the natives are bound
 * before any instance exists. Subclasses choose the flag; the ones shown pass false.
 */
package com.nornetec.booga.nativewrapper.impl;

import android.app.Activity;

import com.nornetec.booga.nativewrapper.NativeWrapperInterface;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java side of the JNI bridge to the workload renderer library. The renderer runs one workload per
 * process: the workload activity hands it the settings XML and the view resolution, then calls
 * drawFrame once a frame until isWorkloadFinished, reads the results and tears it down. While a
 * workload runs, its process holds the lock file in the app's files folder, so tryFileLock in
 * another process succeeds only once that workload has been torn down or its process is gone.
 */
public abstract class AbstractNativeWrapperImpl implements NativeWrapperInterface {
    private static final Logger logger = LoggerFactory.getLogger(AbstractNativeWrapperImpl.class);
    private static final String LOCK_FILE_NAME = "workload.lock";

    static {
        // Fails class initialisation with UnsatisfiedLinkError when the renderer is not installed.
        System.loadLibrary("workloadrenderer");
    }

    /**
     * Null when the wrapper was built without an activity; such a wrapper takes no lock.
     */
    private final String lockFilePath;
    /**
     * Fixed per instance and passed to the renderer only through setSettings.
     */
    private final boolean apiOverhead;
    private boolean developmentDataPaths = false;

    protected AbstractNativeWrapperImpl(Activity activity, boolean apiOverhead) {
        // Every wrapper built with an activity points at the same file in getFilesDir, so
        // workloads in different processes of the app contend for one lock.
        this.lockFilePath = (activity == null) ? null
                : new File(activity.getFilesDir(), LOCK_FILE_NAME).getPath();
        this.apiOverhead = apiOverhead;
    }

    /**
     * Each native method is linked to the loaded library by its class and method name, so renaming
     * or moving one breaks the link, and its first call throws UnsatisfiedLinkError.
     */
    native void nativeSetSettings(String settingsXml, String lockFilePath, boolean apiOverhead);
    native void nativeSetViewResolution(int width, int height);
    native void nativeDrawFrame();
    native boolean nativeIsWorkloadFinished();
    native void nativeTearDown();
    native boolean nativeTryFileLock(String lockFilePath);
    native void nativeRequestExit();
    native void nativeCue(float time);
    native void nativePlay(boolean play);
    native void nativeRunUnitTests();
    native float nativeGetAverageFps();
    native float nativeGetCurrentFps();
    native float nativeGetPlayerTime();
    native String nativeGetErrorMessage();
    native String nativeGetResult();
    native String nativeLicenseKeyToWatermark(String licenseKey);

    @Override
    public void setDevelopmentDataPaths(boolean developmentDataPaths) {
        // The renderer reads no data files of its own, so the flag is only kept.
        this.developmentDataPaths = developmentDataPaths;
    }

    @Override
    public float getAverageFps() {
        return nativeGetAverageFps();
    }

    @Override
    public String getErrorMessage() {
        return nativeGetErrorMessage();
    }

    @Override
    public void runUnitTests() {
        nativeRunUnitTests();
    }

    @Override
    public void setViewResolution(int width, int height) {
        nativeSetViewResolution(width, height);
    }

    @Override
    public void drawFrame() {
        nativeDrawFrame();
    }

    @Override
    public void tearDown() {
        nativeTearDown();
    }

    @Override
    public boolean isWorkloadFinished() {
        return nativeIsWorkloadFinished();
    }

    @Override
    public boolean tryFileLock() {
        // Without an activity this returns false, and the native call is never made.
        return (lockFilePath != null) && nativeTryFileLock(lockFilePath);
    }

    @Override
    public void requestExit() {
        logger.debug("requestExit()");
        nativeRequestExit();
    }

    @Override
    public void cue(float timeInSeconds) {
        nativeCue(timeInSeconds);
    }

    @Override
    public void play(boolean play) {
        nativePlay(play);
    }

    @Override
    public void setSettings(String settingsXml) {
        // Hands over a null lock path when the wrapper has no activity.
        nativeSetSettings(settingsXml, lockFilePath, apiOverhead);
    }

    @Override
    public float getCurrentFps() {
        return nativeGetCurrentFps();
    }

    @Override
    public float getPlayerTime() {
        return nativeGetPlayerTime();
    }

    @Override
    public String getResult() {
        return nativeGetResult();
    }

    @Override
    public String licenseKeyToWatermark(String licenseKey) {
        return nativeLicenseKeyToWatermark(licenseKey);
    }
}

/*
 * Operations offered by the native workload wrapper: frame drawing, view sizing, teardown and
 * exit, playback cueing, binding a workload run and its settings, FPS results and errors, file
 * locking and a license-key check.
 */
package com.nornetec.booga.nativewrapper.dmicf;

import com.nornetec.booga.model.WorkloadRun;

public interface IcfNativeWrapperInterface {

  public float getAverageFps();

  public String getErrorMessage();

  public void runUnitTests();

  public void setViewResolution(int width, int height);

  public void drawFrame();

  public void tearDown();

  public boolean isWorkloadFinished();

  public boolean tryFileLock();

  public abstract void requestExit();

  public abstract void cue(float time);

  public abstract void play(boolean toggle);

  public void setWorkloadRun(WorkloadRun workloadRun);

  public void passGraphicsSettingsToNative();

  public abstract float getCurrentFps();

  public abstract float getPlayerTime();

  public boolean isBdpKey();
}

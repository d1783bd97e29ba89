/*
 * Immutable frame-rate sample made of a logging flag, the scene time and the frames per second at
 * that time, exposed through getters only.
 */
package com.nornetec.arielle.model;

/**
 * One frame-rate reading of a running workload, sent as JSON to the monitoring service.
 */
public final class FpsData {

  private final boolean bdpLogging;
  private final float sceneTime;
  private final float fps;

  public FpsData(boolean bdpLogging, float sceneTime, float fps) {
    this.bdpLogging = bdpLogging;
    this.sceneTime = sceneTime;
    this.fps = fps;
  }

  public boolean isBdpLogging() {
    return bdpLogging;
  }

  public float getSceneTime() {
    return sceneTime;
  }

  public float getFps() {
    return fps;
  }
}

/*
 * Lets native workload helpers reach their host. They read settings and the native wrapper from
 * it, and report benchmark events and frame-rate data back, the latter either as an FpsData or as
 * its JSON.
 */
package com.nornetec.booga.workload;

import com.nornetec.arielle.model.FpsData;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;

/**
 * A workload host that runs a native workload: what the native workload helpers read from it and
 * report to it.
 */
public interface NativeWorkloadProvider {

  /**
   * The workload's setting of the type, or null.
   */
  Setting getSetting(SettingType type);

  NativeWrapperInterface getNativeWrapper();

  void onWorkloadEvent(BenchmarkEventType type);

  void receiveFpsEvent(FpsData fpsData);

  /**
   * An FpsData as JSON.
   */
  void receiveFpsEvent(String json);
}

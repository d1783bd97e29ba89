package com.nornetec.booga.productstate;

import com.nornetec.chops.progress.Progress;

/**
 * Hears what the product state service makes of the content client's transitions.
 */
public interface ProductStateListener {
  /** Any change of the product state. */
  void onModelChange();

  /** The content client started working: keep the screen on. */
  void forcePowersaveOffHook();

  /** The content client stopped working. */
  void forcePowersaveOnHook();

  /** A DLC that provides tests stopped working. */
  void onUpdateCallbackCompletedHook();

  /** DLCs that provide tests are being worked on, at this progress. */
  void onUpdatingBenchmarkTestHook(Progress progress);

  /** The device list DLC stopped working. */
  void onUpdateDeviceListHook();
}

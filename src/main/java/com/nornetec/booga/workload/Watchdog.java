/*
 * One main-looper Handler and one Runnable: startWatchdog replaces any pending timeout,
 * cancelWatchdog removes it, and a timeout that fires is processed on the UI thread.
 */
package com.nornetec.booga.workload;

import android.os.Handler;
import android.os.Looper;

import com.nornetec.arielle.bmrun.BmRunFsmEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires WORKLOAD_WATCHDOG_FIRED on the run activity's main thread when a started workload has not
 * returned within TIMEOUT_MS of the run activity coming back.
 */
class Watchdog {

  private static final Logger log = LoggerFactory.getLogger(Watchdog.class);
  static final int TIMEOUT_MS = 8000;

  private final BaseBenchmarkRunActivity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable fire = new Runnable() {
    @Override
    public void run() {
      log.warn("workload did not return in {} ms", TIMEOUT_MS);
      // Only the event is sent; what a timeout leads to is left to the activity's processFsmEvent.
      activity.processFsmEvent(BmRunFsmEventType.WORKLOAD_WATCHDOG_FIRED);
    }
  };

  Watchdog(BaseBenchmarkRunActivity activity) {
    this.activity = activity;
  }

  /**
   * Starts the timeout again if it was running.
   */
  void startWatchdog() {
    handler.removeCallbacks(fire);
    handler.postDelayed(fire, TIMEOUT_MS);
  }

  void cancelWatchdog() {
    handler.removeCallbacks(fire);
  }
}

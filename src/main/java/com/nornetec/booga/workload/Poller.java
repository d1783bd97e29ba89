/*
 * Both schedule methods go through one main-looper Handler and one Runnable, so a new schedule
 * replaces the pending timer whatever its length, and cancelPoller drops it unfired.
 */
package com.nornetec.booga.workload;

import android.os.Handler;
import android.os.Looper;

import com.nornetec.arielle.bmrun.BmRunFsmEventType;

/**
 * Fires POLLING_TIMER_FIRED on the run activity's main thread after its delay, so that a waiting
 * state checks its condition again. At most one timer is pending.
 */
class Poller {

  private static final int SLOW_FACTOR = 5;

  private final BaseBenchmarkRunActivity activity;
  private final int delayMs;
  /**
   * Bound to the main looper, so the event runs on the UI thread whichever thread scheduled it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable fire = new Runnable() {
    @Override
    public void run() {
      activity.processFsmEvent(BmRunFsmEventType.POLLING_TIMER_FIRED);
    }
  };

  Poller(BaseBenchmarkRunActivity activity, int delayMs) {
    this.activity = activity;
    this.delayMs = delayMs;
  }

  void schedulePollingTimer() {
    schedule(delayMs);
  }

  /**
   * A timer of SLOW_FACTOR times the delay.
   */
  void scheduleSlowPollingTimer() {
    // Example: a 200 ms delay gives a slow timer of 1000 ms.
    schedule(delayMs * SLOW_FACTOR);
  }

  private void schedule(int delay) {
    handler.removeCallbacks(fire);
    handler.postDelayed(fire, delay);
  }

  void cancelPoller() {
    handler.removeCallbacks(fire);
  }
}

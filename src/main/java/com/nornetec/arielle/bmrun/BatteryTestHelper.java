/*
 * Holds the battery rules of a run and writes the charge readings into the shared
 * BenchmarkRunState. BmRunSequenceFsm asks it whether to wait before the first workload and
 * whether another pass is due, and calls it to record the charge at begin and at end.
 */
package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.ResultType;

/**
 * The battery side of a run: a battery test starts unplugged with the battery at least at
 * MIN_START_LEVEL, repeats its workloads until the battery is down to END_LEVEL and records the
 * charge at begin and end as results of the whole run. For other runs the battery plays no part.
 */
public class BatteryTestHelper {

  /**
   * The charge in percent a battery test needs to start.
   */
  public static final int MIN_START_LEVEL = 80;
  /**
   * The charge in percent at which a battery test ends.
   */
  public static final int END_LEVEL = 20;

  private final BenchmarkRunState benchmarkRunState;
  private final boolean batteryTest;
  private final ResultType chargeAtBegin;
  private final ResultType chargeAtEnd;
  private int levelAtBegin = -1;

  public BatteryTestHelper(BenchmarkRunState benchmarkRunState, boolean batteryTest, ResultType chargeAtBegin,
                           ResultType chargeAtEnd) {
    this.benchmarkRunState = benchmarkRunState;
    this.batteryTest = batteryTest;
    this.chargeAtBegin = chargeAtBegin;
    this.chargeAtEnd = chargeAtEnd;
  }

  public boolean isBatteryTest() {
    return batteryTest;
  }

  public boolean isPlugged(SystemInfo systemInfo) {
    // Checked before the level in BmRunSequenceFsm, so a plugged-in device waits in
    // WAIT_BATTERY_CHARGING whatever its level.
    return systemInfo.getPowerSource().getType().isPlugged();
  }

  public boolean isNotEnoughBattery(SystemInfo systemInfo) {
    // Strictly below: a level of exactly 80 is enough to start, 79 is not.
    return systemInfo.getBattery().getLevel() < MIN_START_LEVEL;
  }

  public boolean isDrained(SystemInfo systemInfo) {
    // Inclusive: at 20 the test counts as drained and no further pass starts, at 21 another pass
    // runs.
    return systemInfo.getBattery().getLevel() <= END_LEVEL;
  }

  /**
   * The charge the test started with, -1 before it started.
   */
  public int getLevelAtBegin() {
    return levelAtBegin;
  }

  public void recordChargeAtBegin(SystemInfo systemInfo) {
    // Keeps the level as well as adding it as a result, so getLevelAtBegin answers without
    // searching the run's results.
    levelAtBegin = systemInfo.getBattery().getLevel();
    benchmarkRunState.addResult(new BenchmarkResult(-1, chargeAtBegin, levelAtBegin));
  }

  public void recordChargeAtEnd(SystemInfo systemInfo) {
    // Reads the level at call time. BmRunSequenceFsm calls this once, from finalizeRun, whether
    // the run ended drained or on an error.
    benchmarkRunState.addResult(new BenchmarkResult(-1, chargeAtEnd, systemInfo.getBattery().getLevel()));
  }
}

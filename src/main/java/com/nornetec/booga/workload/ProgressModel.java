/*
 * Holds the figures a page reads as JSON. update recomputes them from an FSM event, the battery
 * test helper and the latest system info, and reset clears them for a new run. The annotation
 * makes serialization read the fields directly and skip the getters, so the JSON keys are the
 * field names.
 */
package com.nornetec.booga.workload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.nornetec.arielle.bmrun.BatteryTestHelper;
import com.nornetec.arielle.bmrun.BmRunFsmEvent;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.services.IWorkloadEventService;

/**
 * How far the current run is, for the pages: workloads done of all, as a percentage; in a battery
 * test the percentage is how far the battery has gone from its level at begin to the end level,
 * with the current level. Shared through the page bridge, so it is synchronized.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ProgressModel {

  private int total = 0;
  private int completed = 0;
  private int percentageCompleted = 0;
  /**
   * -1 until an update in a battery test finds system info; outside battery tests it stays -1.
   */
  private int batteryLevel = -1;

  public synchronized void reset() {
    total = 0;
    completed = 0;
    percentageCompleted = 0;
    batteryLevel = -1;
  }

  /**
   * Before the first workload nothing is done; as the next workload is about to run, the current
   * one is.
   */
  public synchronized void update(BmRunFsmEvent event, BatteryTestHelper batteryTestHelper,
                                  IWorkloadEventService workloadEventService) {
    total = event.getBenchmarkRunState().getAllWorkloads().size();
    completed = event.getFsmState() == BmRunExecutionFsmState.BEFORE_FIRST_WORKLOAD ? 0
        : event.getExecutionState().getCurrentWorkloadIndex() + 1;
    percentageCompleted = total == 0 ? 0 : completed * 100 / total;
    SystemInfo systemInfo = workloadEventService.getLatestSystemInfo();
    if (batteryTestHelper.isBatteryTest() && systemInfo != null) {
      batteryLevel = systemInfo.getBattery().getLevel();
      int range = batteryTestHelper.getLevelAtBegin() - BatteryTestHelper.END_LEVEL;
      int drained = batteryTestHelper.getLevelAtBegin() - batteryLevel;
      // Example: a range of 60 levels with 15 drained gives 15 * 100 / 60 = 25. A level above the
      // start gives a negative drain, which clamps to 0, and a range of zero or less gives 0.
      percentageCompleted = range <= 0 ? 0 : Math.max(0, Math.min(100, drained * 100 / range));
    }
  }

  public synchronized int getPercentageCompleted() {
    return percentageCompleted;
  }

  /**
   * The number of workloads of the run.
   */
  public synchronized int getTotal() {
    return total;
  }

  public synchronized String toJson() {
    return JsonUtil.serialize(this);
  }
}

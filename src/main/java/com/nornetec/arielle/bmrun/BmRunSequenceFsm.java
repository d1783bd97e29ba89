/*
 * Decides the next state from the event type and the host's readings. On STATE_ENTERED or
 * POLLING_TIMER_FIRED, a waiting state checks fresh system info, cleanup or battery, and moves
 * once the check passes; otherwise it returns its state unchanged, so the driver stops. Workload
 * results are judged on entering WORKLOAD_RESULT_AVAILABLE, and the next workload or another pass
 * is chosen on entering WILL_RUN_NEXT_WORKLOAD. Battery readings and the finish time are written
 * into the shared run state. States without an override here, such as NOT_STARTED, INSTALL_DLC,
 * START_WORKLOAD and WORKLOAD_STARTED, stay as they are in this link.
 */
package com.nornetec.arielle.bmrun;

import static com.nornetec.arielle.bmrun.BmRunFsmEventType.POLLING_TIMER_FIRED;
import static com.nornetec.arielle.bmrun.BmRunFsmEventType.STATE_ENTERED;

import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.InfoItemType;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The order of a run, whatever its host: preconditions and battery waits, each workload in turn
 * (and in a battery test pass after pass), then the final result. A state that only acts moves
 * on when it is entered; a waiting state moves on when its condition holds as it is entered or as
 * the poller fires. So each state is entered, and its hooks in other links run, before the run
 * moves on. A workload that did not end OK, or any run error, ends the run.
 */
class BmRunSequenceFsm extends AbstractBmRunFsm {

  private final BatteryTestHelper batteryTestHelper;

  BmRunSequenceFsm(BatteryTestHelper batteryTestHelper) {
    this.batteryTestHelper = batteryTestHelper;
  }

  @Override
  protected BmRunExecutionState stateInitializeBenchmark(BmRunFsmEvent fsmEvent) {
    // Acts on STATE_ENTERED only, so any other event arriving during initialization leaves the
    // state where it is.
    return onEntered(fsmEvent, BmRunExecutionFsmState.WAIT_BENCHMARK_PRECONDITIONS);
  }

  @Override
  protected BmRunExecutionState stateWaitBenchmarkPreconditions(BmRunFsmEvent fsmEvent) {
    // Waits for system info that has arrived since it was requested. Empty info has battery level
    // -1, which isNotEnoughBattery would count as below 80.
    if (!isCheckEvent(fsmEvent) || !fsmEvent.isSystemInfoRefreshed()) {
      return fsmEvent.getExecutionState();
    }
    return batteryCheck(fsmEvent, BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN);
  }

  @Override
  protected BmRunExecutionState stateWaitNotEnoughBattery(BmRunFsmEvent fsmEvent) {
    // Unlike the precondition wait, the battery waits do not ask for refreshed info. Each entering
    // or poll checks the latest info, and the answer may swap between the two wait states.
    return batteryCheck(fsmEvent, BmRunExecutionFsmState.CLOSE_BATTERY_WAIT_DIALOG);
  }

  @Override
  protected BmRunExecutionState stateWaitBatteryCharging(BmRunFsmEvent fsmEvent) {
    return batteryCheck(fsmEvent, BmRunExecutionFsmState.CLOSE_BATTERY_WAIT_DIALOG);
  }

  /**
   * A battery test waits while the device is plugged in or its battery is too low to start.
   */
  private BmRunExecutionState batteryCheck(BmRunFsmEvent fsmEvent, BmRunExecutionFsmState okState) {
    if (!isCheckEvent(fsmEvent)) {
      return fsmEvent.getExecutionState();
    }
    // okState unless a battery test finds a reason to wait, so a run that is not a battery test
    // always passes on a check event.
    BmRunExecutionFsmState next = okState;
    if (batteryTestHelper.isBatteryTest()) {
      SystemInfo systemInfo = fsmEvent.getSystemInfo();
      // Plugged wins over level: plugged at 50% waits charging, unplugged at 50% waits for
      // battery, and unplugged at 85% passes.
      if (batteryTestHelper.isPlugged(systemInfo)) {
        next = BmRunExecutionFsmState.WAIT_BATTERY_CHARGING;
      } else if (batteryTestHelper.isNotEnoughBattery(systemInfo)) {
        next = BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY;
      }
    }
    // When the check still fails in a wait state, next names that same state, which the driver
    // lets through without consulting the transition table.
    return fsmEvent.getExecutionState().stateTransition(next);
  }

  @Override
  protected BmRunExecutionState stateCloseBatteryWaitDialog(BmRunFsmEvent fsmEvent) {
    return onEntered(fsmEvent, BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN);
  }

  /**
   * The progress screen gets one polling period to show.
   */
  @Override
  protected BmRunExecutionState stateWaitProgressScreen(BmRunFsmEvent fsmEvent) {
    // POLLING_TIMER_FIRED only, not STATE_ENTERED, so the driver's entering event never moves this
    // state and at least one poll passes before the first workload.
    if (fsmEvent.getType() != POLLING_TIMER_FIRED) {
      return fsmEvent.getExecutionState();
    }
    return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.BEFORE_FIRST_WORKLOAD);
  }

  @Override
  protected BmRunExecutionState stateBeforeFirstWorkload(BmRunFsmEvent fsmEvent) {
    if (fsmEvent.getType() != STATE_ENTERED) {
      return fsmEvent.getExecutionState();
    }
    if (batteryTestHelper.isBatteryTest()) {
      // Recorded on entering. The table has no way back into BEFORE_FIRST_WORKLOAD, so this runs
      // once per run.
      batteryTestHelper.recordChargeAtBegin(fsmEvent.getSystemInfo());
    }
    return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP);
  }

  @Override
  protected BmRunExecutionState stateWaitPreviousWorkloadCleanup(BmRunFsmEvent fsmEvent) {
    // Passes on entering or on a poll once the host reports the previous workload gone. Every
    // later workload and pass also comes through here.
    if (!isCheckEvent(fsmEvent) || !fsmEvent.isWorkloadCleanedUp()) {
      return fsmEvent.getExecutionState();
    }
    return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.START_WORKLOAD);
  }

  @Override
  protected BmRunExecutionState stateWaitServicesAfterWorkload(BmRunFsmEvent fsmEvent) {
    // Moves only on info that has arrived since the last request, the same test as the
    // precondition wait.
    if (!isCheckEvent(fsmEvent) || !fsmEvent.isSystemInfoRefreshed()) {
      return fsmEvent.getExecutionState();
    }
    return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.WORKLOAD_RESULT_AVAILABLE);
  }

  @Override
  protected BmRunExecutionState stateWorkloadResultAvailable(BmRunFsmEvent fsmEvent) {
    if (fsmEvent.getType() != STATE_ENTERED) {
      return fsmEvent.getExecutionState();
    }
    // Reads the last result of the workload at the state's index. The list must hold a result by
    // now, or get(size - 1) throws.
    List<WorkloadResult> results = fsmEvent.getCurrentWorkload().getResults();
    WorkloadResult result = results.get(results.size() - 1);
    // Any status other than OK is turned into a run error, which the check below then sees.
    if (result.getStatus() != Status.OK) {
      fsmEvent.getBenchmarkRunState().addRunError(new BenchmarkRunError(result.getStatus(), result.getMessage()));
    }
    // Looks at all run errors of the run, not only this workload's, so any recorded error ends the
    // run even after an OK result.
    if (!fsmEvent.getRunErrors().isEmpty()) {
      return finalizeRun(fsmEvent);
    }
    return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.WILL_RUN_NEXT_WORKLOAD);
  }

  @Override
  protected BmRunExecutionState stateWillRunNextWorkload(BmRunFsmEvent fsmEvent) {
    if (fsmEvent.getType() != STATE_ENTERED) {
      return fsmEvent.getExecutionState();
    }
    BmRunExecutionState state = fsmEvent.getExecutionState();
    // With 3 workloads, indexes 0 and 1 move on to the next workload. At index 2, 2 + 1 < 3 fails,
    // so a battery test either loops or the run finalizes.
    if (state.getCurrentWorkloadIndex() + 1 < fsmEvent.getBenchmarkRunState().getAllWorkloads().size()) {
      return state.nextWorkload(BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP);
    }
    // The drain is checked only after the last workload, so a pass always runs every workload. At
    // level 21 another pass starts, and at 20 the run ends.
    if (batteryTestHelper.isBatteryTest() && !batteryTestHelper.isDrained(fsmEvent.getSystemInfo())) {
      return state.nextLoop(BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP);
    }
    return finalizeRun(fsmEvent);
  }

  /**
   * Records the finish time (and the charge at end of a battery test) before the host builds the
   * result.
   */
  private BmRunExecutionState finalizeRun(BmRunFsmEvent fsmEvent) {
    BenchmarkRunState runState = fsmEvent.getBenchmarkRunState();
    if (batteryTestHelper.isBatteryTest()) {
      // Reached on a drained end and on an error end alike, so every battery test that got this
      // far has a charge at end.
      batteryTestHelper.recordChargeAtEnd(fsmEvent.getSystemInfo());
    }
    // Written before the move into FINALIZE_BENCHMARK_RESULT, so the time is already set when the
    // hooks of that state run in other links.
    runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_FINISH_TIME, DateTime.now().toString()));
    return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.FINALIZE_BENCHMARK_RESULT);
  }

  @Override
  protected BmRunExecutionState stateFinalizeBenchmarkResult(BmRunFsmEvent fsmEvent) {
    return onEntered(fsmEvent, BmRunExecutionFsmState.BENCHMARK_COMPLETED);
  }

  private static boolean isCheckEvent(BmRunFsmEvent fsmEvent) {
    // Waiting states re-check both as they are entered and on every poll. Other events, such as a
    // resume, leave them as they are.
    return fsmEvent.getType() == STATE_ENTERED || fsmEvent.getType() == POLLING_TIMER_FIRED;
  }

  /**
   * For states that only act: the move happens on the driver's entering event, and any other event
   * keeps the state.
   */
  private static BmRunExecutionState onEntered(BmRunFsmEvent fsmEvent, BmRunExecutionFsmState next) {
    if (fsmEvent.getType() != STATE_ENTERED) {
      return fsmEvent.getExecutionState();
    }
    return fsmEvent.getExecutionState().stateTransition(next);
  }
}

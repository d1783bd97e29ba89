/*
 * Drives an Ice Storm Performance run of two workload sets, one workload each, through the Android
 * transition table. The factory always reports cleanup done and system info refreshed and hands
 * out one SystemInfo, which the tests change between events to act out plugging, charging and
 * draining the battery. The driver's chain is the configured one with a test FSM placed first that
 * plays the run activity: it leaves NOT_STARTED on resume, records each workload start and moves
 * on once a result is added. After each event the tests read the FSM state from the run.
 */
package com.nornetec.arielle.bmrun;

import static com.nornetec.arielle.bmrun.BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME;
import static com.nornetec.arielle.bmrun.BmRunFsmEventType.POLLING_TIMER_FIRED;
import static com.nornetec.arielle.bmrun.BmRunFsmEventType.WORKLOAD_RESULT_ADDED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.BENCHMARK_COMPLETED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BATTERY_CHARGING;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The run's order of states through the driver, with a host link that does what the Android run
 * activity's link does: leave NOT_STARTED on resume, start a workload, take its result. (Runs
 * through the run activities are in BenchmarkRunTest.)
 */
public class BmRunFsmTest {

  /**
   * Built in the constructor; JUnit makes a new instance per test, so each test starts with a
   * fresh run, list and SystemInfo.
   */
  private final BenchmarkRunState run;
  private final SystemInfo systemInfo = new SystemInfo();
  /**
   * Types in start order, loop passes included, so its size counts all starts.
   */
  private final List<WorkloadType> started = new ArrayList<>();
  /**
   * Reads the test's fields when called, so changes to systemInfo between events are seen by the
   * FSMs.
   */
  private final BmRunFsmEventFactory factory = new BmRunFsmEventFactory() {
    @Override
    protected BenchmarkRunState getBenchmarkRunState() {
      return run;
    }

    @Override
    protected boolean isWorkloadCleanedUp() {
      // Always true, so waits for workload cleanup never hold.
      return true;
    }

    @Override
    public boolean isSystemInfoRefreshed() {
      return true;
    }

    @Override
    public SystemInfo getSystemInfo() {
      return systemInfo;
    }
  };

  public BmRunFsmTest() {
    // Must run before TestDb.getTest below.
    TestDb.load(BenchmarkTestFamily.ICE_STORM);
    run = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.2"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE), new Version("1.2")),
        TestRunType.EXPLICIT));
    for (WorkloadSetTypeEnum type : new WorkloadSetTypeEnum[] {WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE,
        WorkloadSetTypeEnum.ICE_STORM_GT2_PERFORMANCE}) {
      WorkloadSet set = new WorkloadSet(type, run);
      // The workload type is looked up by the set type's name, so both enums need a constant of
      // that name; valueOf throws otherwise.
      set.addWorkload(new Workload(WorkloadType.valueOf(type.name()), set));
      run.addSet(set);
    }
    // Half charge on battery, which the battery test first answers with WAIT_NOT_ENOUGH_BATTERY.
    systemInfo.getBattery().setLevel(50);
    systemInfo.getPowerSource().setType(PowerSourceType.BATTERY);
  }

  private BmRunFsmDriver driver(boolean batteryTest) {
    // BatteryTestHelper is given the result types it writes for the charge at begin and at end.
    List<BmRunFsm> chain = FsmConfigUtil.getConfiguredFsmChain(run, new BatteryTestHelper(run, batteryTest,
        AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_BEGIN, AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_END));
    // Placed first in the chain.
    chain.add(0, new AbstractBmRunFsm() {
      @Override
      protected BmRunExecutionState stateNotStarted(BmRunFsmEvent event) {
        // Ignores every other event while NOT_STARTED.
        return event.getType() == BM_RUN_ACTIVITY_RESUME
            ? event.getExecutionState().stateTransition(BmRunExecutionFsmState.INITIALIZE_BENCHMARK)
            : event.getExecutionState();
      }

      @Override
      protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent event) {
        started.add(event.getCurrentWorkload().getType());
        return event.getExecutionState().stateTransition(WORKLOAD_STARTED);
      }

      @Override
      protected BmRunExecutionState stateWorkloadStarted(BmRunFsmEvent event) {
        // Any event other than a result added leaves the state unchanged.
        return event.getType() == WORKLOAD_RESULT_ADDED
            ? event.getExecutionState().stateTransition(WAIT_SERVICES_AFTER_WORKLOAD)
            : event.getExecutionState();
      }
    });
    // The driver checks each transition against ANDROID_ALLOWED_TRANSITIONS;
    // transitionOutsideTheTableIsRefused shows a refused one.
    return new BmRunFsmDriver(run, BmRunFsmConstants.ANDROID_ALLOWED_TRANSITIONS, new ChainedFsm(chain), factory);
  }

  private BmRunExecutionFsmState state() {
    return run.getBmRunExecutionState().getFsmState();
  }

  /**
   * One workload finishing: its result is stored in the run, the result event is sent, then one
   * timer tick lets the chain move past the service wait.
   */
  private void workloadReturns(BmRunFsmDriver driver) {
    run.integrateCurrentWorkloadResult(new WorkloadResult(1, Status.OK));
    driver.processEvent(WORKLOAD_RESULT_ADDED);
    driver.processEvent(POLLING_TIMER_FIRED);
  }

  @Test
  public void batteryTestWaitsUntilUnpluggedAndChargedThenLoopsUntilDrained() {
    BmRunFsmDriver driver = driver(true);
    // Resume on battery at 50 leads to the low-battery wait.
    driver.processEvent(BM_RUN_ACTIVITY_RESUME);
    assertEquals(WAIT_NOT_ENOUGH_BATTERY, state());
    // Plugging in moves on to waiting for the charge.
    systemInfo.getPowerSource().setType(PowerSourceType.AC);
    driver.processEvent(POLLING_TIMER_FIRED);
    assertEquals(WAIT_BATTERY_CHARGING, state());
    // Still waits at 85 while the power source is AC.
    systemInfo.getBattery().setLevel(85);
    driver.processEvent(POLLING_TIMER_FIRED);
    assertEquals(WAIT_BATTERY_CHARGING, state());
    // Unplugging ends the wait; the charge of 85 becomes the begin charge.
    systemInfo.getPowerSource().setType(PowerSourceType.BATTERY);
    driver.processEvent(POLLING_TIMER_FIRED);
    assertEquals("the wait dialog closed", WAIT_PROGRESS_SCREEN, state());
    // One tick past the progress screen starts the first workload.
    driver.processEvent(POLLING_TIMER_FIRED);

    workloadReturns(driver);
    workloadReturns(driver);
    // Two returns finish both workloads of one pass, and with charge left the loop counter goes to
    // 1.
    assertEquals("a second pass while charge is left", 1, run.getBmRunExecutionState().getLoopingCounter());
    workloadReturns(driver);
    // Charge drops to the end level before the second pass's last workload returns, so no third
    // pass follows.
    systemInfo.getBattery().setLevel(BatteryTestHelper.END_LEVEL);
    workloadReturns(driver);

    assertEquals(BENCHMARK_COMPLETED, state());
    // Two workloads times two passes gives 4 starts.
    assertEquals(4, started.size());
    List<BenchmarkResult> results = run.getResults();
    // The begin charge is the first result, with the level at unplugging.
    assertEquals(AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_BEGIN, results.get(0).getResultType());
    assertEquals(85, results.get(0).getIntValue());
    assertEquals(BatteryTestHelper.END_LEVEL, results.get(1).getIntValue());
  }

  @Test
  public void transitionOutsideTheTableIsRefused() {
    // A one-state FSM that answers resume with a jump the table does not allow from NOT_STARTED.
    BmRunFsmDriver driver = new BmRunFsmDriver(run, BmRunFsmConstants.ANDROID_ALLOWED_TRANSITIONS,
        new AbstractBmRunFsm() {
          @Override
          protected BmRunExecutionState stateNotStarted(BmRunFsmEvent event) {
            return event.getExecutionState().stateTransition(WAIT_PREVIOUS_WORKLOAD_CLEANUP);
          }
        }, factory);
    try {
      driver.processEvent(BM_RUN_ACTIVITY_RESUME);
      // Reached only if the driver accepted the jump.
      fail();
    } catch (IllegalStateException expected) {
      // The refused transition leaves the run where it was.
      assertEquals(BmRunExecutionFsmState.NOT_STARTED, state());
    }
  }
}

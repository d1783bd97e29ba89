/*
 * Supplies the shared run state machine with host data. getSystemInfo always returns a SystemInfo,
 * falling back to an empty one, and isSystemInfoRefreshed works as a two-step handshake with
 * requestFreshSystemInfo. Subclasses provide only the workload event service. The monitoring event
 * helper reads the current workload and pass from the inherited run state.
 */
package com.nornetec.booga.bmrun;

import com.nornetec.arielle.bmrun.BmRunFsmEventFactory;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.booga.services.IWorkloadEventService;

/**
 * The run state machine's events on Android: system info comes from the host's workload event
 * service.
 */
public abstract class AbstractBmRunFsmEventFactory extends BmRunFsmEventFactory {

  /**
   * Handshake state: whether a request is pending, whether its baseline has been recorded yet, and
   * the baseline itself.
   */
  private boolean freshSystemInfoRequested = false;
  private boolean staleSystemInfoKnown = false;
  private SystemInfo staleSystemInfo;

  protected abstract IWorkloadEventService getWorkloadEventService();

  /**
   * From now on isSystemInfoRefreshed is false until the workload event service has system info
   * newer than it had at the next check. The host calls this as it starts a new service.
   */
  public void requestFreshSystemInfo() {
    freshSystemInfoRequested = true;
    staleSystemInfoKnown = false;
  }

  @Override
  public boolean isSystemInfoRefreshed() {
    if (freshSystemInfoRequested) {
      SystemInfo latest = getWorkloadEventService().getLatestSystemInfo();
      // The first check after a request only records the baseline and reports not refreshed. A
      // later check reports refreshed once the service returns a different object. Example: after
      // a request, a check that sees A gives false, another that sees A gives false, and one that
      // sees B gives true; the result stays true until the next request. The test is by reference,
      // so an equal but new object also counts as fresh.
      if (!staleSystemInfoKnown) {
        staleSystemInfo = latest;
        staleSystemInfoKnown = true;
      } else if (latest != staleSystemInfo) {
        freshSystemInfoRequested = false;
      }
    }
    return !freshSystemInfoRequested;
  }

  @Override
  public SystemInfo getSystemInfo() {
    SystemInfo systemInfo = getWorkloadEventService().getLatestSystemInfo();
    return systemInfo == null ? new SystemInfo() : systemInfo;
  }

  /**
   * The event of the current workload, in the current pass.
   */
  public Event getMonitoringEvent(BenchmarkEventType type) {
    BmRunExecutionState state = getBenchmarkRunState().getBmRunExecutionState();
    Workload workload = getBenchmarkRunState().findByIndex(state.getCurrentWorkloadIndex());
    return new Event(type, workload.getParent().getType(), workload.getType(), state.getLoopingCounter(),
        state.getCurrentWorkloadIndex());
  }
}

/*
 * Applies the machine's answer to an outside event, then keeps feeding STATE_ENTERED events until
 * a state holds, so one call can walk several states. For example, INITIALIZE_BENCHMARK moves on
 * to WAIT_BENCHMARK_PRECONDITIONS, and from there on at once if system info is already fresh. Each
 * event is built by the factory from the run's stored state, so storing next before building the
 * new event is what moves the machine forward.
 */
package com.nornetec.arielle.bmrun;

import com.google.common.base.Preconditions;
import com.google.common.collect.SetMultimap;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds events to the run's state machine and stores the state it moves to. After each
 * transition the machine gets a STATE_ENTERED event in the new state, until the state stays.
 */
public class BmRunFsmDriver {

  private static final Logger log = LoggerFactory.getLogger(BmRunFsmDriver.class);

  private final BenchmarkRunState benchmarkRunState;
  private final SetMultimap<BmRunExecutionFsmState, BmRunExecutionFsmState> allowedTransitions;
  private final BmRunFsm fsm;
  private final BmRunFsmEventFactory eventFactory;

  public BmRunFsmDriver(BenchmarkRunState benchmarkRunState,
                        SetMultimap<BmRunExecutionFsmState, BmRunExecutionFsmState> allowedTransitions,
                        BmRunFsm fsm, BmRunFsmEventFactory eventFactory) {
    this.benchmarkRunState = benchmarkRunState;
    this.allowedTransitions = allowedTransitions;
    this.fsm = fsm;
    this.eventFactory = eventFactory;
  }

  /**
   * @throws IllegalStateException if the machine makes a transition that is not allowed; the run
   *                               then keeps its state
   */
  public void processEvent(BmRunFsmEventType type) {
    BmRunFsmEvent event = eventFactory.createFsmEvent(type);
    while (true) {
      BmRunExecutionState current = event.getExecutionState();
      BmRunExecutionState next = fsm.processFsmEvent(event);
      // A result counts as staying only when state, workload index and loop counter all match. A
      // new index or loop counter in the same state is stored and entered again.
      if (current.getFsmState() == next.getFsmState()
          && current.getCurrentWorkloadIndex() == next.getCurrentWorkloadIndex()
          && current.getLoopingCounter() == next.getLoopingCounter()) {
        return;
      }
      // Checked after the stay test. Throwing here leaves the stored state unchanged, because the
      // store comes only after this check.
      Preconditions.checkState(current.getFsmState() == next.getFsmState()
          || allowedTransitions.containsEntry(current.getFsmState(), next.getFsmState()),
          "transition %s -> %s is not allowed", current, next);
      log.info("{}: {} -> {}", event.getType(), current, next);
      benchmarkRunState.setBmRunExecutionState(next);
      // Built after the store, so it carries next. The loop ends only when some hook returns its
      // state unchanged, so every state must settle on an entering event or a later one.
      event = eventFactory.createFsmEvent(BmRunFsmEventType.STATE_ENTERED);
    }
  }
}

/*
 * Combines several links into the one machine the driver sees. Each link's returned state becomes
 * the state of the event the next link gets, and the last link's answer is the result.
 */
package com.nornetec.arielle.bmrun;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.BmRunExecutionState;

import java.util.List;

/**
 * Runs its links in order on one event; each link sees the state the links before it gave.
 */
public class ChainedFsm implements BmRunFsm {

  private final ImmutableList<BmRunFsm> chain;

  public ChainedFsm(List<BmRunFsm> chain) {
    // Copied, so links added to the given list after construction do not join this chain.
    this.chain = ImmutableList.copyOf(chain);
  }

  @Override
  public BmRunExecutionState processFsmEvent(BmRunFsmEvent fsmEvent) {
    BmRunFsmEvent event = fsmEvent;
    for (BmRunFsm fsm : chain) {
      event = event.withExecutionState(fsm.processFsmEvent(event));
    }
    return event.getExecutionState();
  }
}

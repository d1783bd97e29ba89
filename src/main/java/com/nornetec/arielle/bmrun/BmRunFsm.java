/*
 * Contract shared by the sequence link, by the chain that combines links, and by the driver that
 * applies the answer.
 */
package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BmRunExecutionState;

/**
 * One link of the benchmark run state machine: takes an event and gives the execution state the
 * run moves to, the event's own state if it stays.
 */
public interface BmRunFsm {

  BmRunExecutionState processFsmEvent(BmRunFsmEvent fsmEvent);
}

/*
 * Builds the default chain, which holds just the sequence link. The list can be changed, so a host
 * can append its own links before wrapping it in a ChainedFsm.
 */
package com.nornetec.arielle.bmrun;

import com.google.common.collect.Lists;
import com.nornetec.arielle.model.BenchmarkRunState;

import java.util.List;

public final class FsmConfigUtil {

  private FsmConfigUtil() {
  }

  /**
   * The links that give a run its order of states, in a list the host may add its own links to.
   */
  public static List<BmRunFsm> getConfiguredFsmChain(BenchmarkRunState benchmarkRunState,
                                                     BatteryTestHelper batteryTestHelper) {
    return Lists.<BmRunFsm>newArrayList(new BmRunSequenceFsm(batteryTestHelper));
  }
}

/*
 * Maps workload types to result types by their shared Java constant name, through the test
 * database.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultPosition;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadType;

/**
 * The result types of workloads for results that name none (older result files and databases).
 */
public final class ResultTypeMapping {

  /**
   * Static helpers only; no instances.
   */
  private ResultTypeMapping() {
  }

  /**
   * The primary result (the only position there is) of a workload is the result type of the same
   * Java constant name, e.g. ICE_STORM_GT1_EXTREME.
   *
   * @throws IllegalArgumentException if the loaded test database has no such result type
   */
  public static ResultType getResultType(WorkloadType workloadType, ResultPosition position) {
    // The position is not read. The answer depends on which families TestDb.load has loaded, so
    // this must run after loading.
    return TestDb.getResultTypeByJavaConstantName(workloadType.name());
  }
}

/*
 * Contract for one benchmark run: its workload runs, lookup of a run or its average FPS by
 * workload, the test being run, and a score formula built from them.
 */
package com.nornetec.dmandroid.workload.model;

import java.util.List;

public interface BenchmarkRunContext {

    List<WorkloadRun> getWorkloadRuns();

    void setWorkloadRuns(List<WorkloadRun> workloadRuns);

    WorkloadRun getWorkloadRun(Workload workload);

    ResultFormula getResultFormula();

    float getAverageFps(Workload workload);

    BenchmarkTest getBenchmarkTest();
}

/*
 * Declares what a benchmark run exposes: its test, a list of workload runs with index-based lookup
 * and replacement, the current and next workload run, per-type average FPS, and a ResultFormula,
 * whose constructor reads the test and the GT1, GT2 and PT averages through this interface.
 */
package com.nornetec.booga.model;

import java.util.List;

/**
 * Provides various query methods related to a run
 */
public interface BenchmarkRunContext
{
    public float getAverageFps(WorkloadType wlType);

    public ResultFormula getResultFormula();

    public BenchmarkTest getBenchmarkTest();

    public List<WorkloadRun> getWorkloadRuns();

    public void setWorkloadRuns(List<WorkloadRun> runs);

    public WorkloadRun findByIndex(int index);

    public void replaceWorkloadRun(int index, WorkloadRun replacementRun);

    public WorkloadRun getWorkloadRun(WorkloadType wlType);

    public WorkloadRun getCurrentWorkloadRun();

    public WorkloadRun getNextWorkloadRun();

    public int getIndex(WorkloadRun workloadRun);
}

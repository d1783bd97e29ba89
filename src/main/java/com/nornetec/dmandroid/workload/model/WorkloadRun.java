package com.nornetec.dmandroid.workload.model;

/**
 * Information about workload run: workload, settings and result.
 */

public interface WorkloadRun {

    /**
     * BenchmarkRunContextImpl matches runs by the identity of this value.
     */
    Workload getWorkload();

    WorkloadResult getWorkloadResult();

    WorkloadSettings getWorkloadSettings();

    void setWorkloadResult(WorkloadResult workloadResult);

}

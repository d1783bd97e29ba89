package com.nornetec.booga.model;

/**
 * Contains all data related to one Workload run (the workload).
 * 
 */
public interface WorkloadRun
{
    public abstract Workload getWorkload();

    public abstract WorkloadSettings getWorkloadSettings();

    public abstract WorkloadResult getWorkloadResult();

    /**
     * Only the result can be set; the workload and settings are read-only here.
     */
    public abstract void setWorkloadResult(WorkloadResult workloadResult);
}

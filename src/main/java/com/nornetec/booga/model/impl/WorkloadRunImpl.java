/*
 * Ties a workload to its settings and its result. The no-arg constructor fills all three with
 * UNKNOWN or default placeholders, so getters return non-null objects unless null is passed in. A
 * result still in UNKNOWN status makes BenchmarkRunContextImpl treat the run as not yet done, so
 * setWorkloadResult is what moves the run forward.
 */
package com.nornetec.booga.model.impl;

import com.nornetec.booga.model.Workload;
import com.nornetec.booga.model.WorkloadEnum;
import com.nornetec.booga.model.WorkloadResult;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadSettings;

public class WorkloadRunImpl implements WorkloadRun {
    private WorkloadSettings workloadSettings = new WorkloadSettingsImpl();
    /**
     * A fresh WorkloadResultImpl has UNKNOWN status and 0 fps.
     */
    private WorkloadResult workloadResult = new WorkloadResultImpl();
    private Workload workload = WorkloadEnum.UNKNOWN;

    @Override
    public String toString() {
        // Reads the result's status, so a null result makes this throw NullPointerException.
        return "WorkloadRunImpl [workload=" + workload + " status:"
                + workloadResult.getWorkloadStatus() + "]";
    }

    public WorkloadRunImpl() {
    }

    public WorkloadRunImpl(Workload workload, WorkloadSettings workloadSettings,
            WorkloadResult workloadResult) {
        this.workloadSettings = workloadSettings;
        this.workloadResult = workloadResult;
        this.workload = workload;
    }

    @Override
    public WorkloadResult getWorkloadResult() {
        return workloadResult;
    }

    @Override
    public Workload getWorkload() {
        return workload;
    }

    public void setWorkload(Workload workload) {
        this.workload = workload;
    }

    public void setWorkloadSettings(WorkloadSettings workloadSettings) {
        this.workloadSettings = workloadSettings;
    }

    @Override
    public WorkloadSettings getWorkloadSettings() {
        return workloadSettings;
    }

    @Override
    public void setWorkloadResult(WorkloadResult workloadResult) {
        this.workloadResult = workloadResult;
    }
}

package com.nornetec.dmandroid.workload.model;

/**
 * Information about workload run: workload, settings and result.
 */
public class WorkloadRunImpl implements WorkloadRun {

    private WorkloadSettings workloadSettings = new WorkloadSettingsImpl();
    /**
     * A fresh run has workload UNKNOWN and a 0 FPS placeholder result, never null.
     */
    private WorkloadResult workloadResult = new WorkloadResultImpl(new WorkloadSettingsImpl(), WorkloadEnum.UNKNOWN);
    private Workload workload = WorkloadEnum.UNKNOWN;

    /**
     * Get workload result.
     * 
     * @return workload result
     */
    @Override
    public WorkloadResult getWorkloadResult() {
        return workloadResult;
    }

    /**
     * Gets workload.
     * 
     * @return workload
     */
    @Override
    public Workload getWorkload() {
        return workload;
    }

    /**
     * Set workload and reset the result for it.
     * 
     * @param workload workload
     */
    public void setWorkload(Workload workload) {
        this.workload = workload;
        // Resets the result using the settings held now, so call setWorkloadSettings first for the
        // placeholder to carry them.
        workloadResult = new WorkloadResultImpl(workloadSettings, workload);
    }

    /**
     * Set workload settings.
     * 
     * @param workloadSettings workload settings
     */
    public void setWorkloadSettings(WorkloadSettings workloadSettings) {
        // Does not rebuild the current result, which keeps the settings it was made with.
        this.workloadSettings = workloadSettings;
    }

    /**
     * Get workload settings.
     * 
     * @return workload settings
     */
    @Override
    public WorkloadSettings getWorkloadSettings() {
        return workloadSettings;
    }

    /**
     * Set workload result
     * 
     * @param workloadResult workload result
     */
    @Override
    public void setWorkloadResult(WorkloadResult workloadResult) {
        this.workloadResult = workloadResult;
    }
}

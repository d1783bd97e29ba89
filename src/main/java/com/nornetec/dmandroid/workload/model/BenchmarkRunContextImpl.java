/*
 * Holds the test and a replaceable list of workload runs for one benchmark run, and answers
 * lookups against that list. Each workload is expected at most once: getWorkloadRun finds it by
 * identity and throws on duplicates, and getAverageFps turns a missing run into 0.
 * getResultFormula builds a new formula from these lookups on every call. Two private checks
 * compare the required workloads, and their user-editable settings, against the default selection.
 */
package com.nornetec.dmandroid.workload.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a benchmark run.
 */
public class BenchmarkRunContextImpl implements BenchmarkRunContext {

    /**
     * Fixed at construction; ResultFormula reads its preset to decide whether to score at all.
     */
    private BenchmarkTest benchmarkTest;

    public BenchmarkRunContextImpl(BenchmarkTest benchmarkTest) {
        this.benchmarkTest = benchmarkTest;
    }

    // Workload data
    private List<WorkloadRun> workloadRuns = new ArrayList<WorkloadRun>();

    /**
     * Get workload runs.
     * 
     * @return workload runs
     */
    @Override
    public List<WorkloadRun> getWorkloadRuns() {
        // Returns the stored list itself, so changes made by callers are seen by later lookups.
        return workloadRuns;
    }

    /**
     * Set workload runs.
     * 
     * @param workloadRuns workload runs
     */
    @Override
    public void setWorkloadRuns(List<WorkloadRun> workloadRuns) {
        // Keeps the given reference; later lookups scan this list.
        this.workloadRuns = workloadRuns;
    }

    /**
     * Get the single workload run that matches given workload.
     * 
     * @param workload workload
     * @return workload run or null
     */
    @Override
    public WorkloadRun getWorkloadRun(Workload workload) {
        List<WorkloadRun> matches = new ArrayList<WorkloadRun>();

        for (WorkloadRun run : getWorkloadRuns()) {
            // Matches by reference, which suits enum constants such as WorkloadEnum values.
            if (run.getWorkload() == workload) {
                matches.add(run);
            }
        }

        WorkloadRun run = null;

        // Zero matches gives null and one match gives that run; two or more runs for the same
        // workload are an error.
        if (matches.size() == 0) {
            // No matches
            run = null;
        } else if (matches.size() == 1) {
            // Found exactly one match
            run = matches.get(0);
        } else {
            // Shouldn't get here
            throw new IllegalArgumentException("Found more than 1 worload run for workload " + workload);
        }

        return run;
    }

    @Override
    public ResultFormula getResultFormula() {
        // Scores are recomputed from the current runs on every call, so results set after an
        // earlier call are reflected.
        return new ResultFormula(this);
    }

    /**
     * Helper to get single workload average FPS values.
     * 
     * @param workload workload
     * @return workload average FPS or 0
     */
    @Override
    public float getAverageFps(Workload workload) {
        WorkloadRun run = getWorkloadRun(workload);
        // A workload that was not run counts as 0 FPS, which ResultFormula raises to its small
        // minimum.
        return run == null ? 0 : run.getWorkloadResult().getAverageFps();
    }

    /**
     * Collects the required workloads in run order; list equality checks order too, so it holds
     * only for exactly GT1, GT2, PT in that order with no repeats.
     */
    private boolean isDefaultWorkloadSelection() 
    {
        ImmutableList.Builder<Workload> builder = new ImmutableList.Builder<Workload>();
                
        for (WorkloadRun run: getWorkloadRuns()) {
            if (run.getWorkload().isRequiredForDefaultRun()) {
                builder.add(run.getWorkload());
            }
        }
        
        ImmutableList<Workload> currentRequiredWorkloads = builder.build();

        return currentRequiredWorkloads.equals(WorkloadEnum.REQUIRED_WORKLOADS);
    }
    
    /**
     * Every required run must have user-editable settings equal to the given defaults; with no
     * required runs it returns true.
     */
    private boolean compareSettings(ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> defaults)
    {
        boolean matchingSettings = true;
        for (WorkloadRun run: getWorkloadRuns()) {
            if (run.getWorkload().isRequiredForDefaultRun()) {
                ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> settings = run.getWorkloadSettings().getForTypes(WorkloadSettingId.USER_EDITABLE_SETTINGS);
                matchingSettings = matchingSettings && defaults.equals(settings);
            }
        }
        return matchingSettings;
    }
    
    @Override
    public BenchmarkTest getBenchmarkTest()
    {
        return benchmarkTest;
    }
}

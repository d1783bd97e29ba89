/*
 * Holds the ordered list of workload runs for one benchmark test and answers lookups over it by
 * workload type, by position and by progress. Progress is not stored. The "current" run is the
 * last one whose result status is not UNKNOWN, and the "next" run is the one right after it, so
 * progress moves only when a run gets a result with a real status. The list is held by reference,
 * so setWorkloadRuns and replaceWorkloadRun change what every later lookup sees.
 */
package com.nornetec.booga.model.impl;

import com.nornetec.booga.model.BenchmarkRunContext;
import com.nornetec.booga.model.BenchmarkTest;
import com.nornetec.booga.model.ResultFormula;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadStatus;
import com.nornetec.booga.model.WorkloadType;

import java.util.ArrayList;
import java.util.List;

public class BenchmarkRunContextImpl implements BenchmarkRunContext {

    /**
     * Starts empty, so getCurrentWorkloadRun returns null and getNextWorkloadRun returns null
     * until runs are set.
     */
    private List<WorkloadRun> workloadRuns = new ArrayList<WorkloadRun>();
    private final BenchmarkTest benchmarkTest;

    public BenchmarkRunContextImpl() {
        // The no-arg constructor marks the test as UNKNOWN.
        benchmarkTest = BenchmarkTest.UNKNOWN;
    }

    public BenchmarkRunContextImpl(BenchmarkTest benchmarkTest) {
        this.benchmarkTest = benchmarkTest;
    }

    @Override
    public List<WorkloadRun> getWorkloadRuns() {
        return this.workloadRuns;
    }

    @Override
    public void setWorkloadRuns(List<WorkloadRun> workloadRun) {
        this.workloadRuns = workloadRun;
    }

    @Override
    public WorkloadRun getWorkloadRun(WorkloadType workloadType) {
        // Collects every match rather than stopping at the first, so a duplicated type is
        // detected. Two runs of the same type throw instead of one being picked silently.
        List<WorkloadRun> matches = new ArrayList<>();
        for (WorkloadRun run : getWorkloadRuns()) {
            if (run.getWorkload().getType() == workloadType) {
                matches.add(run);
            }
        }
        WorkloadRun run;
        if (matches.size() == 0) {
            run = null;
        } else if (matches.size() == 1) {
            run = matches.get(0);
        } else {
            throw new IllegalArgumentException(
                    "Found more than 1 worload run for workloadType " + workloadType);
        }
        return run;
    }

    @Override
    public ResultFormula getResultFormula() {
        return new ResultFormula(this);
    }

    @Override
    public float getAverageFps(WorkloadType workloadType) {
        WorkloadRun run = getWorkloadRun(workloadType);
        // A type with no run reports 0 fps, the same value a failed run reports.
        return run==null ? 0 : run.getWorkloadResult().getAverageFps();
    }

    @Override
    public BenchmarkTest getBenchmarkTest() {
        return benchmarkTest;
    }

    @Override
    public void replaceWorkloadRun(int i, WorkloadRun workloadRun) {
        // Replaces by position, with List.set semantics, so an index outside the list throws
        // IndexOutOfBoundsException.
        this.getWorkloadRuns().set(i, workloadRun);
    }

    @Override
    public String toString() {
        return "BenchmarkRunContextImpl [benchmarkTest=" + benchmarkTest + ", workloadRuns="
                + workloadRuns.size() + "]";
    }

    private int getIndexOfCurrentWorkloadRun() {
        // Scans from the end so the latest run that has a status wins. For statuses [OK,
        // WORK_FAIL, UNKNOWN], the result is index 1.
        for (int i = workloadRuns.size() - 1; i >= 0; i--) {
            WorkloadRun run = workloadRuns.get(i);
            if (run.getWorkloadResult().getWorkloadStatus() != WorkloadStatus.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public WorkloadRun getCurrentWorkloadRun() {
        int i = getIndexOfCurrentWorkloadRun();
        return i >= 0 ? workloadRuns.get(i) : null;
    }

    @Override
    public WorkloadRun getNextWorkloadRun() {
        int i = getIndexOfCurrentWorkloadRun();
        // From -1 this gives 0, so with nothing run yet the first run is next. When the last run
        // is current, i equals size and the result is null.
        i++;
        return i < workloadRuns.size() ? workloadRuns.get(i) : null;
    }

    @Override
    public int getIndex(WorkloadRun workloadRun) {
        for (int i = 0; i < workloadRuns.size(); i++) {
            WorkloadRun run = workloadRuns.get(i);
            // Matches on workload equality rather than the run object, so a replacement run
            // carrying the same workload is found. The first match wins, and a missing one throws.
            if (run.getWorkload().equals(workloadRun.getWorkload())) {
                return i;
            }
        }
        throw new IllegalArgumentException("WorkloadRun " + workloadRun + "not found in context");
    }

    @Override
    public WorkloadRun findByIndex(int i) {
        // Out-of-range indexes, including negative ones, give null instead of throwing.
        return (i >= 0 && i < workloadRuns.size()) ? workloadRuns.get(i) : null;
    }

}

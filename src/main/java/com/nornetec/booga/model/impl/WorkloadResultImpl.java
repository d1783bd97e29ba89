/*
 * Keeps the outcome of one workload run: its status, error message, average fps and per-sample fps
 * log. The no-arg constructor yields the UNKNOWN status that BenchmarkRunContextImpl treats as not
 * yet run. Constructors copy the caller's fps vector. The log is the only mutable part, because
 * addFpsLog and getFpsLog work on the held vector itself.
 */
package com.nornetec.booga.model.impl;

import com.nornetec.booga.model.WorkloadResult;
import com.nornetec.booga.model.WorkloadStatus;
import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

public class WorkloadResultImpl implements WorkloadResult {

    private final String errorMessage;
    private final float averageFps;
    private final WorkloadStatus workloadStatus;
    private final Vector<Float> fpsLog;

    public WorkloadResultImpl() {
        errorMessage = "";
        averageFps = 0;
        workloadStatus = WorkloadStatus.UNKNOWN;
        fpsLog = new Vector<Float>();
    }

    public WorkloadResultImpl(WorkloadStatus workloadStatus, String errorMessage,
            float averageFps, Vector<Float> fpsLog) {
        // A null message or status fails here with NullPointerException, before any field is
        // assigned.
        Preconditions.checkNotNull(errorMessage);
        Preconditions.checkNotNull(workloadStatus);

        this.workloadStatus = workloadStatus;
        this.errorMessage = errorMessage;

        // only successful runs keep their average fps
        if (workloadStatus == WorkloadStatus.OK) {
            this.averageFps = averageFps;
        } else {
            this.averageFps = 0;
        }

        // A null log becomes empty, so getFpsLog never returns null. A non-null one is copied, so
        // later changes to the caller's vector do not reach this result.
        if (fpsLog == null) {
            this.fpsLog = new Vector<Float>();
        } else {
            this.fpsLog = new Vector<Float>(fpsLog);
        }
    }

    /**
     * Success constructor: the status is OK, the message is empty, and the given average is kept
     * unchanged.
     */
    public WorkloadResultImpl(float averageFps, Vector<Float> fpsLog) {
        this.averageFps = averageFps;
        if (fpsLog == null) {
            this.fpsLog = new Vector<Float>();
        } else {
            this.fpsLog = new Vector<Float>(fpsLog);
        }
        this.workloadStatus = WorkloadStatus.OK;
        this.errorMessage = "";
    }

    public void addFpsLog(Vector<Float> fpsLog) {
        this.fpsLog.addAll(fpsLog);
    }

    @Override
    public String getAverageFpsString() {
        return formatFps(averageFps);
    }

    /*
     * @see com.nornetec.booga.model.WorkloadResult#getAverageFps()
     */
    @Override
    public float getAverageFps() {
        return averageFps;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    private String formatFps(float fps) {
        // The decimal separator is fixed to '.' regardless of the default locale. "#0.0" keeps one
        // decimal and at least one integer digit, so 7 gives "7.0" and 12.34 gives "12.3".
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        final DecimalFormat formatter = new DecimalFormat("#0.0", symbols);

        return formatter.format(fps);
    }

    @Override
    public WorkloadStatus getWorkloadStatus() {
        return workloadStatus;
    }

    @Override
    public Vector<Float> getFpsLog() {
        return fpsLog;
    }

    @Override
    public String toString() {
        return "WorkloadResultImpl [workloadStatus=" + workloadStatus + ", errorMessage="
                + errorMessage + ", averageFps=" + averageFps
                + ", fpsLog=" + fpsLog + "]";
    }

}

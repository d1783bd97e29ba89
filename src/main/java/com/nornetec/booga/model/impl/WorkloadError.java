/*
 * Serves as a WorkloadResult for a run that failed with a message. The status is always WORK_FAIL
 * and the fps reads as 0 or "0". Each getFpsLog call returns a new empty vector, so anything added
 * to it is lost.
 */
package com.nornetec.booga.model.impl;

import com.nornetec.booga.model.WorkloadResult;
import com.nornetec.booga.model.WorkloadStatus;

import java.util.Vector;

/*
 * Represents WorkloadResult in error state
 */
public class WorkloadError implements WorkloadResult {

    private final String errorMessage;

    public WorkloadError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getAverageFpsString() {
        return "0";
    }

    @Override
    public float getAverageFps() {
        return 0;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public WorkloadStatus getWorkloadStatus() {
        return WorkloadStatus.WORK_FAIL;
    }

    @Override
    public Vector<Float> getFpsLog() {
        return new Vector<Float>();
    }
}

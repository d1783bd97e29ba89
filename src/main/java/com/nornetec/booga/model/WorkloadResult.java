/*
 * Outcome of one workload run: average FPS and its text form, an FPS log, error text and status.
 */
package com.nornetec.booga.model;

import java.util.Vector;

public interface WorkloadResult
{
    public float getAverageFps();

    public String getAverageFpsString();

    public Vector<Float> getFpsLog();

    public String getErrorMessage();

    public WorkloadStatus getWorkloadStatus();
}

/*
 * Maps each workload outcome to a fixed integer code and back again. getByCodeNumber scans the
 * constants and returns null for a code with no match, for example 42, rather than UNKNOWN (9999).
 */
package com.nornetec.booga.model;

public enum WorkloadStatus { 
    OK(0),
    STARTED(50),
    SINGLE_INIT_FAIL(100),
    INIT_FAIL(200),
    WORK_FAIL(300),
    BATTERY_DEPLETED(400),
    CANCEL(1000),
    DISABLED(2000),
    UNKNOWN(9999); // Special code number to represent an unknown status.
    
    private WorkloadStatus(int codeNumber) {
        this.codeNumber = codeNumber;
    }
    public int getCodeNumber() { return codeNumber; }
    
    public static WorkloadStatus getByCodeNumber(final int codeNumber) {
        for (WorkloadStatus workloadStatus: values()) {
            if (workloadStatus.getCodeNumber() == codeNumber) {
                return workloadStatus;
            }
        }
        return null;
    }
    
    private final int codeNumber;
}

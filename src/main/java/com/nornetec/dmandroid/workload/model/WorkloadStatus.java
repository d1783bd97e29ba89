/*
 * Named status values, each paired with a fixed integer code from getCodeNumber; for example,
 * INIT_FAIL gives 200 and CANCEL gives 1000.
 */
package com.nornetec.dmandroid.workload.model;

public enum WorkloadStatus {

    OK(0),
    SINGLE_INIT_FAIL(100),
    INIT_FAIL(200),
    WORK_FAIL(300),
    BATTERY_DEPLETED(400),

    CANCEL(1000),
    DISABLED(2000);

    private final int codeNumber;


    WorkloadStatus(int codeNumber) {
        this.codeNumber = codeNumber;
    }


    public int getCodeNumber() {
        return codeNumber;
    }


}

package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * Reads the state of the device: processor, battery and power source.
 */
public interface SystemInfoService {

    /**
     * Reads the device now and returns the new snapshot.
     */
    SystemInfo refresh();

    /**
     * Starts a new load measurement: the next refresh gives the load since this call.
     */
    void resume();

    /**
     * Ends the load measurement; refreshes until the next resume give no load.
     */
    void pause();
}

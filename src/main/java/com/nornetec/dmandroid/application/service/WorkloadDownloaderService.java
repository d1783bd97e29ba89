/*
 * IntentService that only writes one warning per intent on its worker thread. It downloads nothing
 * and changes no files.
 */
package com.nornetec.dmandroid.application.service;

import android.app.IntentService;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the store's expansion-file download, which the alarm receiver starts when it finds
 * the workloads' expansion files missing. That download needs the store's licence check, for which
 * this application holds no key, so this service always refuses: it logs the refusal and leaves
 * the files as they are.
 */
public class WorkloadDownloaderService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(WorkloadDownloaderService.class);

    public WorkloadDownloaderService() {
        // The name passed to super names the IntentService's worker thread.
        super("WorkloadDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.warn("expansion files missing; no licence key to download them with");
    }
}

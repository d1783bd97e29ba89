package com.nornetec.dmandroid.application.service;

import android.app.IntentService;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the expansion files of the workloads when the alarm receiver finds them missing. The
 * download needs the store's licence check, for which this application holds no key, so the
 * service leaves the files as they are.
 */
public class WorkloadDownloaderService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(WorkloadDownloaderService.class);

    public WorkloadDownloaderService() {
        super("WorkloadDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.warn("expansion files missing; no licence key to download them with");
    }
}

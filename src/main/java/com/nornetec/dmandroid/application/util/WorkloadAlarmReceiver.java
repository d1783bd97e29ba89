/*
 * On each broadcast, asks the expansion-file downloader library to start WorkloadDownloaderService
 * if a download is still required.
 */
package com.nornetec.dmandroid.application.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nornetec.dmandroid.application.service.WorkloadDownloaderService;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class WorkloadAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, WorkloadDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

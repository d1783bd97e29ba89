/*
 * Stand-in for the expansion-file downloader library's DownloaderClientMarshaller, as far as the
 * alarm receiver calls it: the download service is started when the main expansion file of the
 * installed version is not in the app's expansion (obb) folder. No licence check is made and
 * nothing is downloaded here.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File mainFile = new File(context.getObbDir(),
                "main." + versionCode + "." + context.getPackageName() + ".obb");
        // Only the main file's presence decides here. The library also consults its download
        // records and can return LVL_CHECK_REQUIRED (1), which this stub never returns.
        if (mainFile.isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent download = new Intent(context, serviceClass);
        download.putExtra("notificationClient", notificationClient);
        context.startService(download);
        return DOWNLOAD_REQUIRED;
    }
}

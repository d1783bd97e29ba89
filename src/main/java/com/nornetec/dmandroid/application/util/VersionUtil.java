/*
 * Reads the version name of the application's own package through the PackageManager of the
 * context given at construction, returning "unknown" when the package lookup fails.
 */
package com.nornetec.dmandroid.application.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class VersionUtil {
    private Context ctx;

    public VersionUtil(Context ctx) {
        this.ctx = ctx;
    }

    public String getUiVersion() {
        String versionName;
        try {
            // Flags 0 requests no extra package details; only versionName is used.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("com.nornetec.dmandroid.application.util.VersionUtil", "Unable to get package name for retrieving android application version", e);
            versionName = "unknown";
        }
        return versionName;
    }

}

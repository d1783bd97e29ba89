/*
 * Stand-in for android.app.NativeActivity running its native part, the workload renderer library
 * that the manifest names as the activity's android.app.lib_name, where that activity cannot run:
 * Robolectric cannot create android.app.NativeActivity (its onCreate casts the class loader to
 * dalvik's BaseDexClassLoader, and its loadNativeCode does nothing there). Given the intent that
 * ApiOverheadVulkanActivity started, it loads the library the manifest names, has it run the
 * workload with the intent's "settings", and answers as the native activity does when the
 * workload ends: RESULT_OK with the result XML as extra "result".
 */
package com.nornetec.booga.stub;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class NativeActivityWorkload {

    private NativeActivityWorkload() {
    }

    private static native String nativeRunWorkload(String settingsXml);

    public static Instrumentation.ActivityResult run(Context context, Intent intent)
            throws PackageManager.NameNotFoundException {
        ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(),
                PackageManager.GET_META_DATA);
        System.loadLibrary(info.metaData.getString(NativeActivity.META_DATA_LIB_NAME));
        String result = nativeRunWorkload(intent.getStringExtra("settings"));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("result", result));
    }
}

/*
 * Stand-in for the native part of android.app.NativeActivity: the entry of the workload renderer
 * library that the manifest names as the activity's android.app.lib_name, which the platform's
 * native-activity glue calls with the created activity once it has loaded that library (here the
 * shared test shadow of NativeActivity stands for that glue). Started with extra "settings", as
 * ApiOverheadVulkanActivity starts it, it has the library run the Vulkan workload with those
 * settings and answers as the native activity does when the workload ends: RESULT_OK with the
 * result XML as extra "result", and finishes. An activity started without settings (the other
 * native hosts) runs no workload here.
 */
package com.nornetec.booga.stub;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;

public final class NativeActivityWorkload {

    private NativeActivityWorkload() {
    }

    private static native String nativeRunWorkload(String settingsXml);

    public static void onCreate(NativeActivity activity) {
        String settings = activity.getIntent().getStringExtra("settings");
        if (settings != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("result", nativeRunWorkload(settings)));
            activity.finish();
        }
    }
}

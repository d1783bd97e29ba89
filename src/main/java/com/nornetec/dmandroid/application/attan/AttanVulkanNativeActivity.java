/*
 * Hosts a native workload in a NativeActivity: both onCreate forms make sure the application is
 * initialised, then set the window to keep the screen on, go fullscreen and appear over the
 * keyguard, and only then hand over to the base onCreate; each resume is reported to analytics
 * under a fixed screen name.
 */
package com.nornetec.dmandroid.application.attan;

import android.app.NativeActivity;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowManager;

import com.nornetec.flamenco.BaseApplication;
import com.nornetec.flamenco.Flamenco;

public class AttanVulkanNativeActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ((BaseApplication) getApplication()).ensureApplicationInit();

        // Flags must be set before super.onCreate, which starts the native side against this
        // window.
        int[] windowFlags = getWindowFlags();
        getWindow().setFlags(windowFlags[0], windowFlags[1]);
        // API 27 and later also get setShowWhenLocked, which supersedes the window flag there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }
        super.onCreate(savedInstanceState);
    }


    /**
     * Same sequence as the one-argument overload, used for activities that persist across reboots.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

        ((BaseApplication) getApplication()).ensureApplicationInit();

        int[] windowFlags = getWindowFlags();
        getWindow().setFlags(windowFlags[0], windowFlags[1]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged after the base resume completes, once per resume.
        Flamenco.systemCtrl().setCurrentScreenForAnalytics(this, "workload_running");
    }

    // Flags and mask: keep screen on, fullscreen, show when locked, turn screen on, dismiss keyguard.
    private int[] getWindowFlags() {
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Flags double as the mask, so setFlags turns these bits on and touches no others.
        return new int[]{flags, flags};
    }
}

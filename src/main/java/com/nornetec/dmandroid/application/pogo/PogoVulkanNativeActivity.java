/*
 * Hosts a native workload as a NativeActivity and readies the application and window before the
 * superclass creates the native side. Each onCreate overload runs app init, applies the window
 * flags and asks to turn the screen on, in that order. onResume then names the running workload
 * for analytics.
 */
package com.nornetec.dmandroid.application.pogo;

import android.app.NativeActivity;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Window;
import android.view.WindowManager;

import com.nornetec.flamenco.BaseApplication;
import com.nornetec.flamenco.Flamenco;

public class PogoVulkanNativeActivity extends NativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((BaseApplication) getApplication()).ensureApplicationInit();

        // This setup runs before super.onCreate, so the window is configured before the native
        // side starts.
        int[] windowFlags = getWindowFlags();
        Window window = getWindow();
        // Passing the same value as flags and mask turns on exactly these flags and leaves every
        // other window flag untouched.
        window.setFlags(windowFlags[0], windowFlags[1]);
        // The setTurnScreenOn method is available from API 27; below that, only the
        // FLAG_TURN_SCREEN_ON window flag asks for the screen to turn on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * This is an alternate system entry point carrying a PersistableBundle, so it duplicates the
     * setup above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        ((BaseApplication) getApplication()).ensureApplicationInit();

        int[] windowFlags = getWindowFlags();
        Window window = getWindow();
        window.setFlags(windowFlags[0], windowFlags[1]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        }

        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is set after super.onResume and again each time the activity resumes.
        Flamenco.systemCtrl().setCurrentScreenForAnalytics(this, "workload_running");
    }

    // Keep the workload fullscreen, awake and visible above the lock screen
    private int[] getWindowFlags() {
        return new int[]{
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        };
    }
}

/*
 * A NativeActivity that, before handing off to the native side, ensures application initialisation
 * has run and forces window flags that keep it fullscreen, shown over the lock screen and the
 * screen on. Both onCreate overloads repeat these steps before calling super, and each resume
 * reports a fixed analytics screen name.
 */
package com.nornetec.dmandroid.application.disco;

import android.app.NativeActivity;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowManager;

import com.nornetec.flamenco.BaseApplication;
import com.nornetec.flamenco.Flamenco;

public class DiscoVulkanNativeActivity extends NativeActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ((BaseApplication) getApplication()).ensureApplicationInit();

    int[] flags = getWindowFlags();
    getWindow().setFlags(flags[0], flags[1]);
    // From API 27, setShowWhenLocked is also applied; older versions rely on the window flag
    // alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
    }

    // Called last so initialisation and window flags are in place first.
    super.onCreate(savedInstanceState);
  }

  /**
   * Mirrors the one-argument overload for persistable-state creation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    ((BaseApplication) getApplication()).ensureApplicationInit();

    int[] flags = getWindowFlags();
    getWindow().setFlags(flags[0], flags[1]);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
    }

    super.onCreate(savedInstanceState, persistentState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Flamenco.systemCtrl().setCurrentScreenForAnalytics(this, "workload_running");
  }

  // Window flags and mask: keep the workload fullscreen, visible and the screen on.
  private int[] getWindowFlags() {
    final int FORCED_WINDOW_FLAGS = (
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    // Flags equal mask: each listed bit is set, others untouched.
    return new int[] {FORCED_WINDOW_FLAGS, FORCED_WINDOW_FLAGS};
  }
}

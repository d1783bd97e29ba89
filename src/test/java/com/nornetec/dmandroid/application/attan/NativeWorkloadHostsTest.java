/*
 * Starts each native Vulkan workload host through a full create, start and resume under the base
 * application. For every host, the test checks two things: the window keeps the screen on, and the
 * system control reports "workload_running" as the current screen for that activity.
 */
package com.nornetec.dmandroid.application.attan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.nornetec.dmandroid.application.disco.DiscoVulkanNativeActivity;
import com.nornetec.dmandroid.application.pogo.PogoExtremeVulkanNativeActivity;
import com.nornetec.dmandroid.application.pogo.PogoVulkanNativeActivity;
import com.nornetec.flamenco.BaseApplication;
import com.nornetec.flamenco.Flamenco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * BaseApplication stands in for the manifest application, so the hosts run with only the base
 * set-up that Flamenco's system control depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class NativeWorkloadHostsTest {

    @Test
    public void eachHostStartsAwakeAndTagsItsScreenOnResume() {
        for (Class<? extends Activity> host : new Class[] {AttanVulkanNativeActivity.class,
                AttanExtremeVulkanNativeActivity.class, PogoVulkanNativeActivity.class,
                PogoExtremeVulkanNativeActivity.class, DiscoVulkanNativeActivity.class}) {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), host);
            // setup() runs through onResume, which is where the screen tag is expected to be set.
            Activity activity = Robolectric.buildActivity(host, start).setup().get();

            int flags = activity.getWindow().getAttributes().flags;
            // The host's simple name is the failure message, so a failure says which of the five
            // hosts broke.
            assertTrue(host.getSimpleName(), (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertEquals(host.getSimpleName(), "workload_running",
                    Flamenco.systemCtrl().getCurrentScreen(activity));
        }
    }
}

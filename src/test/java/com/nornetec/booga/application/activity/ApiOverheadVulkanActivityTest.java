/*
 * Runs ApiOverheadVulkanActivity under Robolectric with a settings intent and reads back the
 * workload result it finishes with. start() loads the test database, creates the monitoring
 * folder, serializes the settings into the intent extra and takes the activity through setup.
 * result() checks that the activity finished with RESULT_OK, then unpacks and deserializes the
 * result XML. Each test sets the Vulkan flag before calling start(). One test expects zeroed
 * results when the check reports no support; the other expects a CANCEL status when the started
 * workload is cancelled.
 */
package com.nornetec.booga.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.dmfarandole.NativeWrapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiOverheadVulkanActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own folder name, made
     * unique by the nanoTime suffix.
     */
    private final File folder = new File(System.getProperty("java.io.tmpdir"), "monitoring-" + System.nanoTime());

    private ApiOverheadVulkanActivity start() {
        TestDb.load(BenchmarkTestFamily.FARANDOLE);
        // The folder must exist before the activity reads the MONITORING_DATA_FOLDER setting; the
        // result of mkdirs is not checked.
        folder.mkdirs();
        String settings = BenchmarkRunUtil.SERIALIZER.serializeSettings(ImmutableList.of(
                new ConcreteSetting(SettingType.SET_NAME, "FarandoleVulkanC"),
                new ConcreteSetting(SettingType.WORKLOAD_NAME, "FarandoleVulkanC"),
                new ConcreteSetting(SettingType.MONITORING_DATA_FOLDER, folder.getPath())));
        Intent intent = new Intent().putExtra("com.nornetec.android.SettingsXml", settings);
        // setup() takes the activity through create, start and resume, so whatever it decides at
        // launch has already happened when this returns.
        return Robolectric.buildActivity(ApiOverheadVulkanActivity.class, intent).setup().get();
    }

    private static WorkloadResult result(Activity activity) throws Exception {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result extra holds packed bytes, which XmlUtil.unpack must expand before they are
        // decoded as UTF-8 XML.
        byte[] packed = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
        return BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(new String(XmlUtil.unpack(packed), "UTF-8"));
    }

    @Test
    public void deviceWithoutVulkanGetsZeroedResults() throws Exception {
        // The flag is whatever the native check answers on the host running the tests; the zeroed
        // values below hold only if it reports no Vulkan support.
        SystemUtils.setVulkanCompatible(new NativeWrapper(null).nativeIsVulkanSupported());
        ApiOverheadVulkanActivity activity = start();
        // No workload activity is launched: the activity finishes by itself with the zeroed
        // result.
        assertNull(shadowOf(activity).getNextStartedActivity());

        WorkloadResult result = result(activity);
        assertEquals(Status.OK, result.getStatus());
        assertEquals("FARANDOLE_VULKAN_DRAWCALLS_PER_SECOND_CUSTOM=0.0", result.getPrimaryResultItem().toString());
        assertEquals("FARANDOLE_VULKAN_DRAWCALLS_PER_FRAME_CUSTOM=0.0", result.getSecondaryResultItems().get(0).toString());
        assertEquals("FARANDOLE_VULKAN_FINAL_FPS_CUSTOM=0.0", result.getSecondaryResultItems().get(1).toString());
    }

    @Test
    public void workloadCancelledGivesTheCancelResult() throws Exception {
        SystemUtils.setVulkanCompatible(true);
        ApiOverheadVulkanActivity activity = start();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The workload launched for a result is answered with RESULT_CANCELED and no data, which
        // the activity must turn into a CANCEL status.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);

        assertEquals(Status.CANCEL, result(activity).getStatus());
    }
}

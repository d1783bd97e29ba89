package com.nornetec.dmandroid.workload.workload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkloadActivityTest {

    @Test
    public void runsTheNativeWorkloadAndReturnsItsMeasuredResult() throws Exception {
        TestDb.load(BenchmarkTestFamily.ICE_STORM);
        File folder = new File(System.getProperty("java.io.tmpdir"), "monitoring-" + System.nanoTime());
        folder.mkdirs();
        String settings = BenchmarkRunUtil.SERIALIZER.serializeSettings(ImmutableList.of(
                new ConcreteSetting(SettingType.SET_NAME, "IceStormGt2X"),
                new ConcreteSetting(SettingType.WORKLOAD_NAME, "IceStormGt2X"),
                new ConcreteSetting(SettingType.MONITORING_DATA_FOLDER, folder.getPath())));
        Intent intent = new Intent().putExtra("com.nornetec.android.SettingsXml", settings);
        ActivityController<WorkloadActivity> controller = Robolectric.buildActivity(WorkloadActivity.class, intent).setup();
        WorkloadActivity activity = controller.get();
        while (!activity.isFinishing()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] packed = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
        WorkloadResult result = BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(new String(XmlUtil.unpack(packed), "UTF-8"));
        assertEquals(Status.OK, result.getStatus());
        TypedWorkloadResultItem primary = (TypedWorkloadResultItem) result.getPrimaryResultItem();
        assertEquals("ICE_STORM_GT2_EXTREME", primary.getResultType().getJavaConstantName());
        assertTrue("about 60 frames a second", primary.getValue() > 20 && primary.getValue() <= 70);
        assertTrue("the lock is free again", activity.getNativeWrapper().tryFileLock());

        MonitoringData data = new CsvReader(folder.listFiles()[0]).parseMonitoringData(Integer.MAX_VALUE);
        String events = "";
        for (String sample : data.getSeriesMap().get(EventSeriesKey.INSTANCE).samples) {
            events += sample == null ? "" : sample.split(";")[0] + " ";
        }
        assertEquals("BEGIN_WORKLOAD_WORK END_WORKLOAD_WORK ", events);
        controller.pause().stop().destroy();
    }
}

package com.nornetec.dmfarandole;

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
import com.nornetec.arielle.monitoring.DrawCallsSeriesKey;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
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
public class ApiOverheadOpenGlWorkloadActivityTest {

    @Test
    public void givesTheDrawCallsPerSecondTheRendererCounted() throws Exception {
        TestDb.load(BenchmarkTestFamily.FARANDOLE);
        File folder = new File(System.getProperty("java.io.tmpdir"), "monitoring-" + System.nanoTime());
        folder.mkdirs();
        String settings = BenchmarkRunUtil.SERIALIZER.serializeSettings(ImmutableList.of(
                new ConcreteSetting(SettingType.SET_NAME, "FarandoleOpenGlEs30C"),
                new ConcreteSetting(SettingType.WORKLOAD_NAME, "FarandoleOpenGlEs30C"),
                new ConcreteSetting(SettingType.MONITORING_DATA_FOLDER, folder.getPath())));
        Intent intent = new Intent().putExtra("com.nornetec.android.SettingsXml", settings);
        double start = System.currentTimeMillis() / 1000d;
        ActivityController<ApiOverheadOpenGlWorkloadActivity> controller =
                Robolectric.buildActivity(ApiOverheadOpenGlWorkloadActivity.class, intent).setup();
        ApiOverheadOpenGlWorkloadActivity activity = controller.get();
        while (!activity.isFinishing()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        double end = System.currentTimeMillis() / 1000d;

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] packed = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
        WorkloadResult result = BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(new String(XmlUtil.unpack(packed), "UTF-8"));
        assertEquals(Status.OK, result.getStatus());
        TypedWorkloadResultItem perSecond = (TypedWorkloadResultItem) result.getPrimaryResultItem();
        TypedWorkloadResultItem perFrame = (TypedWorkloadResultItem) result.getSecondaryResultItems().get(0);
        assertEquals("FARANDOLE_OPENGL_ES_30_DRAWCALLS_PER_SECOND_CUSTOM", perSecond.getResultType().getJavaConstantName());
        assertEquals("FARANDOLE_OPENGL_ES_30_DRAWCALLS_PER_FRAME_CUSTOM", perFrame.getResultType().getJavaConstantName());
        double framesPerSecond = perSecond.getValue() / perFrame.getValue();
        assertTrue("draw calls of frames run at most 60 a second: " + framesPerSecond,
                framesPerSecond > 5 && framesPerSecond <= 60);

        MonitoringData data = new CsvReader(folder.listFiles()[0]).parseMonitoringData(Integer.MAX_VALUE);
        Series drawCalls = data.getSeriesMap().get(new DrawCallsSeriesKey());
        int samples = 0;
        for (int i = 0; i < data.getSampleCount(); i++) {
            if (drawCalls.getValue(i) != null) {
                samples++;
                assertTrue(Double.parseDouble(drawCalls.getValue(i)) > 0);
                assertTrue("sample within the run", data.getTime(i) > start && data.getTime(i) < end);
            }
        }
        assertTrue("a draw-call sample a second", samples >= 2);
        controller.pause().stop().destroy();
    }
}

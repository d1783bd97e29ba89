package com.nornetec.dmandroid.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nornetec.dmandroid.application.application.DmAndroidRoboApplication;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContextImpl;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;
import com.nornetec.dmandroid.workload.model.WorkloadRun;
import com.nornetec.dmandroid.workload.model.WorkloadRunImpl;
import com.nornetec.dmandroid.workload.model.WorkloadSettingsBuilder;
import com.nornetec.dmandroid.workload.workload.BundleKeys;
import com.nornetec.dmandroid.workload.workload.WorkloadActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = DmAndroidRoboApplication.class)
public class CustomWorkloadRunnerActivityTest {

    private static WorkloadRun run(WorkloadEnum workload) {
        WorkloadRunImpl run = new WorkloadRunImpl();
        run.setWorkload(workload);
        run.setWorkloadSettings(new WorkloadSettingsBuilder().setConfigXmlPath(workload).build());
        return run;
    }

    private static Intent result(String fps) {
        return new Intent().putExtra(BundleKeys.RESULT_XML_KEY,
                "<result><primary_result result_type=\"IceStormGt1\" unit=\"fps\">" + fps + "</primary_result></result>");
    }

    @Test
    public void customRunRunsEachWorkloadAndKeepsTheResultEachReturns() {
        DmAndroidRoboApplication application = (DmAndroidRoboApplication) RuntimeEnvironment.getApplication();
        BenchmarkRunContextImpl custom = new BenchmarkRunContextImpl(BenchmarkTest.ICE_STORM_CUSTOM);
        List<WorkloadRun> runs = new ArrayList<WorkloadRun>();
        runs.add(run(WorkloadEnum.L9_GT1_WORKLOAD));
        runs.add(run(WorkloadEnum.L9_PT_WORKLOAD));
        custom.setWorkloadRuns(runs);
        application.setCurrentBenchmarkRunContext(custom);

        Activity runner = Robolectric.buildActivity(CustomWorkloadRunnerActivity.class,
                new Intent(application, CustomWorkloadRunnerActivity.class)).setup().get();

        // the first workload starts for its result, with its settings
        ShadowActivity.IntentForResult first = shadowOf(runner).getNextStartedActivityForResult();
        assertEquals(WorkloadActivity.class.getName(), first.intent.getComponent().getClassName());
        assertEquals(WorkloadEnum.L9_GT1_WORKLOAD.getNumber(), first.requestCode);
        assertTrue(first.intent.getStringExtra(BundleKeys.SETTINGS_XML_KEY).contains("configs/l9_gt1.xml"));

        shadowOf(runner).receiveResult(first.intent, Activity.RESULT_OK, result("42.5"));
        assertEquals(42.5f, custom.getAverageFps(WorkloadEnum.L9_GT1_WORKLOAD), 0f);

        ShadowActivity.IntentForResult second = shadowOf(runner).getNextStartedActivityForResult();
        assertNotNull(second);
        assertEquals(WorkloadEnum.L9_PT_WORKLOAD.getNumber(), second.requestCode);
        shadowOf(runner).receiveResult(second.intent, Activity.RESULT_OK, result("12.25"));
        assertEquals(12.25f, custom.getAverageFps(WorkloadEnum.L9_PT_WORKLOAD), 0f);

        // the queue is empty: the runner is done
        assertTrue(runner.isFinishing());
    }
}

/*
 * Drives a custom benchmark run end to end under Robolectric. The test puts a two-workload run
 * context on the application, builds the runner activity, and then plays each workload activity
 * the runner starts. For each one, runWorkload hands the finished workload's result intent back to
 * the runner and decodes the primary result from it. The queue order matters: each result must be
 * returned before the runner starts the next workload. The checks then look at both the decoded
 * item and what the shared run context recorded.
 */
package com.nornetec.dmandroid.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.common.base.Charsets;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.dmandroid.application.DmAndroidApplication;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContextImpl;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;
import com.nornetec.dmandroid.workload.model.WorkloadRun;
import com.nornetec.dmandroid.workload.model.WorkloadRunImpl;
import com.nornetec.dmandroid.workload.model.WorkloadSettingsBuilder;
import com.nornetec.dmandroid.workload.workload.BundleKeys;
import com.nornetec.dmandroid.workload.workload.WorkloadActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A custom run as Android starts it, under the manifest's Application: each workload activity the
 * runner starts is run on the renderer stand-in, and its result goes back to the runner.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomWorkloadRunnerActivityTest {

    /**
     * Builds one queued run: the workload and settings built from the config XML path that
     * setConfigXmlPath picks for that same workload.
     */
    private static WorkloadRun run(WorkloadEnum workload) {
        WorkloadRunImpl run = new WorkloadRunImpl();
        run.setWorkload(workload);
        run.setWorkloadSettings(new WorkloadSettingsBuilder().setConfigXmlPath(workload).build());
        return run;
    }

    /**
     * Runs the started workload activity until it finishes, its caller paused, hands its result
     * back and returns its primary result as the main run path reads it.
     */
    private static TypedWorkloadResultItem runWorkload(ActivityController<? extends Activity> runner,
                                                       ShadowActivity.IntentForResult started) throws InterruptedException {
        // Pausing the runner first mirrors what Android does to the caller when it starts an
        // activity for a result, so the runner sees the same lifecycle it would on a device.
        runner.pause();
        ActivityController<WorkloadActivity> workload =
                Robolectric.buildActivity(WorkloadActivity.class, started.intent).setup();
        // This is a wall-clock limit of 30 s. Each pass sleeps 20 ms of real time and advances the
        // main looper by 100 ms of shadow time, so work posted with delays still gets a chance to
        // run.
        long deadline = System.currentTimeMillis() + 30000;
        while (!workload.get().isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The workload is torn down before its result is read; the shadow still holds the result
        // code and intent after destroy.
        workload.pause().stop().destroy();
        Intent result = shadowOf(workload.get()).getResultIntent();
        // This delivers onActivityResult to the runner with the original request intent and the
        // workload's own result code, so the runner can queue the next workload before it is
        // resumed.
        shadowOf(runner.get()).receiveResult(started.intent, shadowOf(workload.get()).getResultCode(), result);
        runner.resume();
        // The result extra holds packed bytes. They are unpacked, decoded as UTF-8 XML,
        // deserialized, and reduced to the primary item, which is the value the runner is expected
        // to keep.
        return (TypedWorkloadResultItem) BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(new String(
                XmlUtil.unpack(result.getByteArrayExtra("com.nornetec.android.WorkloadResultXml")), Charsets.UTF_8))
                .getPrimaryResultItem();
    }

    @Test
    public void customRunRunsEachWorkloadAndKeepsTheResultEachReturns() throws Exception {
        DmAndroidApplication application = (DmAndroidApplication) RuntimeEnvironment.getApplication();
        // The custom test context is set on the application before the runner is built, because
        // setup() already runs onCreate and starts the first queued workload.
        BenchmarkRunContextImpl custom = new BenchmarkRunContextImpl(BenchmarkTest.ICE_STORM_CUSTOM);
        List<WorkloadRun> runs = new ArrayList<WorkloadRun>();
        runs.add(run(WorkloadEnum.L9_GT1_WORKLOAD));
        runs.add(run(WorkloadEnum.L9_PT_WORKLOAD));
        custom.setWorkloadRuns(runs);
        application.setCurrentBenchmarkRunContext(custom);

        ActivityController<CustomWorkloadRunnerActivity> runner = Robolectric.buildActivity(
                CustomWorkloadRunnerActivity.class, new Intent(application, CustomWorkloadRunnerActivity.class)).setup();

        // the first workload starts for its result, with its settings
        ShadowActivity.IntentForResult first = shadowOf(runner.get()).getNextStartedActivityForResult();
        assertEquals(WorkloadActivity.class.getName(), first.intent.getComponent().getClassName());
        // The request code is the workload's number, which lets the runner tie each returned
        // result to its workload.
        assertEquals(WorkloadEnum.L9_GT1_WORKLOAD.getNumber(), first.requestCode);
        assertTrue(first.intent.getStringExtra(BundleKeys.SETTINGS_XML_KEY).contains("configs/l9_gt1.xml"));
        // the renderer stand-in's measured average fps, kept for the workload
        TypedWorkloadResultItem gt1 = runWorkload(runner, first);
        assertEquals("ICE_STORM_GT1_CUSTOM", gt1.getResultType().getJavaConstantName());
        assertTrue(gt1.getValue() > 0);
        // The 1e-4 tolerance lets the stored average fps and the decoded value be compared as
        // doubles rather than for exact equality.
        assertEquals(gt1.getValue(), custom.getAverageFps(WorkloadEnum.L9_GT1_WORKLOAD), 1e-4);

        // This is only available after the first result was received, since the runner starts
        // workloads one at a time.
        ShadowActivity.IntentForResult second = shadowOf(runner.get()).getNextStartedActivityForResult();
        assertEquals(WorkloadEnum.L9_PT_WORKLOAD.getNumber(), second.requestCode);
        TypedWorkloadResultItem pt = runWorkload(runner, second);
        assertEquals("ICE_STORM_PHYSICS_CUSTOM", pt.getResultType().getJavaConstantName());
        assertTrue(pt.getValue() > 0);
        assertEquals(pt.getValue(), custom.getAverageFps(WorkloadEnum.L9_PT_WORKLOAD), 1e-4);
        // The GT1 average is checked again after the PT result arrives, which shows that a later
        // result does not overwrite an earlier workload's value.
        assertEquals(gt1.getValue(), custom.getAverageFps(WorkloadEnum.L9_GT1_WORKLOAD), 1e-4);

        // the queue is empty: the runner is done
        assertTrue(runner.get().isFinishing());
    }
}

/*
 * Drives benchmark runs end to end and checks the stored result. A run starts from the main
 * screen's bridge, goes through DmUiBenchmarkRunActivity and the workload activities it starts,
 * and ends as a result zip with scores and monitoring data. Other tests cover an automation run
 * from a run file, an unreadable run file, back, the watchdog and low battery. runStarted plays
 * Android's part for each activity started for a result: it pauses the caller, runs the child and
 * anything the child starts, then hands the result back. advanceUntil alternates real sleeps with
 * advancing the main looper's clock, so background threads and timers both progress.
 */
package com.nornetec.dmandroid.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.monitoring.DrawCallsSeriesKey;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ScoreFormulas;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.ApiOverheadVulkanActivity;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.util.MemoryUtils;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.dmandroid.workload.workload.WorkloadActivity;
import com.nornetec.dmfarandole.ApiOverheadOpenGlWorkloadActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Benchmark runs as the main screen and an automation caller start them. Each workload activity
 * the run starts is run as Android runs it, its caller paused meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class BenchmarkRunTest {

    /**
     * Forces the battery-test path, so a plain run XML goes through the battery check.
     */
    public static class BatteryTestRunActivity extends DmUiBenchmarkRunActivity {
        @Override
        protected boolean isBatteryTest() {
            return true;
        }
    }

    /**
     * The application the activities of each test run in; the preferences and sticky broadcasts
     * set here are the ones they read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestAndPresetType test;

    @Before
    public void setUp() throws Exception {
        // Setting the cached value to 0 is meant to make the data partition size registered in a
        // test be read again, rather than a size left over from an earlier test.
        Field dataPartitionSize = MemoryUtils.class.getDeclaredField("totalMemoryBytes"); // read once a process
        dataPartitionSize.setAccessible(true);
        dataPartitionSize.setLong(null, 0);
        // Loads the ICE_STORM family so the PERFORMANCE test exists; runXml builds its runs from
        // that test.
        TestDb.load(BenchmarkTestFamily.ICE_STORM);
        test = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);
        // Every test starts at 90 % charge and unplugged; the battery test overrides this with
        // battery(50).
        battery(90);
    }

    private void battery(int level) {
        // Sent sticky, so receivers registered later still get the latest level; the level and
        // scale of 100 give a percentage, e.g. 90/100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** The run XML of the test with the selected sets, filled in as the main screen does. */
    private String runXml(WorkloadSetType... sets) {
        // An explicit run of the loaded test for product DM_ANDROID, version 1.0.
        BenchmarkRunState state = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.0"),
                new BenchmarkTestInfoItem(new BenchmarkTestVersion(test, new Version("1.0")), TestRunType.EXPLICIT));
        state.setSelectedWorkloadSetTypes(ImmutableSet.copyOf(sets));
        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository();
        // Order matters: default workload sets are added first, then the state is completed, and
        // UUIDs come last so every workload added has one.
        BenchmarkRunStateBuilder.addDefaultWorkloadSets(state, repository, false);
        BenchmarkRunStateBuilder.complementBenchmarkRunState(state, repository, false, 4, "");
        BenchmarkRunStateBuilder.addUuidsToBenchmarkRunState(state);
        return XmlUtil.documentToString(BenchmarkRunUtil.SERIALIZER.serializeDocument(state));
    }

    private static Intent runIntent(String xml) {
        // The extra under which the run activities read an inline run XML.
        return new Intent().putExtra("com.nornetec.android.BenchmarkRunXml", xml);
    }

    /** Lets real time (system info, frames) and the main looper's clock (timers) pass. */
    private static void advanceUntil(Supplier<Boolean> condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time and moves the looper clock 100 ms, so a 10 s timer
        // fires after about 100 rounds; after 30 s of real time the assert fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.get()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void advanceUntilState(final ActivityController<? extends BaseBenchmarkRunActivity> run,
                                          final BmRunExecutionFsmState state) throws InterruptedException {
        advanceUntil(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                // Compares only the state current at each round.
                return run.get().getBenchmarkRunState().getBmRunExecutionState().getFsmState() == state;
            }
        });
    }

    /**
     * Waits for the caller to start an activity for its result, runs that activity as Android runs
     * it (and what it starts in turn), its caller paused meanwhile, and hands its result back.
     * Returns the started activity's class name.
     */
    private static String runStarted(ActivityController<? extends Activity> caller) throws Exception {
        final ShadowActivity shadow = shadowOf(caller.get());
        advanceUntil(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                // peek leaves the request queued, so getNextStartedActivityForResult below takes
                // the same one.
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The caller is paused while the child runs, as Android pauses an activity when another
        // one comes in front of it.
        caller.pause();
        String name = started.intent.getComponent().getClassName();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), started.intent).setup();
        final Activity activity = controller.get();
        // The child either finishes or starts a child of its own; in the latter case, the
        // recursive call runs that one and resumes this child.
        advanceUntil(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return activity.isFinishing() || shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        if (!activity.isFinishing()) {
            runStarted(controller);
        }
        // The child is torn down; then its result code and data go to the caller's
        // onActivityResult, and the caller resumes after that.
        controller.pause().stop().destroy();
        shadow.receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        caller.resume();
        return name;
    }

    private static Intent awaitResult(final Activity run) throws InterruptedException {
        advanceUntil(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return shadowOf(run).getResultIntent() != null;
            }
        });
        // Run activities report failures in extras of a RESULT_OK result, so every other code
        // fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(run).getResultCode());
        return shadowOf(run).getResultIntent();
    }

    @Test
    public void runStartedFromTheMainScreenIsStoredWithTheScoresOfItsWorkloads() throws Exception {
        // Demo runs are turned off, so the run starts exactly the three workload activities
        // asserted below.
        app.getSharedPreferences("USER_PREFERENCES_FILE", 0).edit().putBoolean("benchmark_settings_rundemo", false).commit();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000); // a 4 GB data partition
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).getNextStartedActivityForResult(); // the GL check, not answered here
        // Starts the run the way the page does, with family ICE_STORM and preset P.
        Booga.getJavaScriptBridge().start("ICE_STORM", "P");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(DmUiBenchmarkRunActivity.class.getName(), started.intent.getComponent().getClassName());
        main.pause();

        ActivityController<DmUiBenchmarkRunActivity> run =
                Robolectric.buildActivity(DmUiBenchmarkRunActivity.class, started.intent).setup();
        // One workload activity each for graphics tests 1 and 2 and for physics, in that order.
        for (int i = 0; i < 3; i++) {
            assertEquals(WorkloadActivity.class.getName(), runStarted(run));
        }
        Intent result = awaitResult(run.get());
        assertTrue(run.get().isFinishing());
        assertNull(result.getStringExtra("com.nornetec.android.BenchmarkErrorMessage"));
        run.pause().stop().destroy();
        // The run's result goes back to the main screen, which opens the score details in its
        // overlay.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        main.resume();
        // Polls for up to 200 × 50 ms, i.e. 10 s, until the overlay shows.
        for (int i = 0; i < 200 && !main.get().isOverlayVisible(); i++) { // the score details open
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(main.get().isOverlayVisible());

        // The run is the only stored result.
        List<BenchmarkResultDbEntry> entries = new ResultServiceImpl(app, Product.DM_ANDROID).getResults();
        assertEquals(1, entries.size());
        File zip = new File(entries.get(0).getResultFilePath());
        BenchmarkRunState stored = BenchmarkResultStorageUtil.readBenchmarkRunState(zip);
        assertScoresOfMeasuredFps(stored);

        MonitoringData monitoring = BenchmarkResultStorageUtil.readMonitoringCsv(zip);
        String events = "";
        // Each non-null event sample is taken up to its first ';' and loses "_WORKLOAD", e.g.
        // "BEGIN_INIT_WORKLOAD;…" becomes "BEGIN_INIT "; null samples are rows that carry no
        // event.
        for (String event : monitoring.getSeriesMap().get(EventSeriesKey.INSTANCE).samples) {
            events += event == null ? "" : event.split(";")[0].replace("_WORKLOAD", "") + " ";
        }
        // Four events per workload, in this order, for each of the three workloads.
        assertEquals(Strings.repeat("BEGIN_INIT BEGIN_WORK END_WORK END_DEINIT ", 3), events);
        boolean fpsSeries = false;
        for (SeriesKey key : monitoring.getSeriesMap().keySet()) {
            fpsSeries |= key.getVariableType() == VariableType.FRAMES_PER_SECOND;
        }
        assertTrue(fpsSeries);
    }

    @Test
    public void apiOverheadRunGivesTheDrawCallsPerSecondOfEachApiAsMeasured() throws Exception {
        // Vulkan is marked as checked and compatible, so the ALL run includes the Vulkan workload
        // as well as the OpenGL ES one.
        SystemUtils.setVulkanCompatibleChecked(true);
        SystemUtils.setVulkanCompatible(true);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000); // a 4 GB data partition
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).getNextStartedActivityForResult(); // the GL check, not answered here
        // Wall-clock seconds before the start and after the result bracket the run; every
        // draw-call sample must fall strictly between them.
        double start = System.currentTimeMillis() / 1000d;
        Booga.getJavaScriptBridge().start("FARANDOLE", "C", "ALL");
        shadowOf(Looper.getMainLooper()).idle();
        File zip = awaitRunStarted(main, ApiOverheadOpenGlWorkloadActivity.class.getName(),
                ApiOverheadVulkanActivity.class.getName());
        double end = System.currentTimeMillis() / 1000d;

        BenchmarkRunState stored = BenchmarkResultStorageUtil.readBenchmarkRunState(zip);
        String[] apis = {"OPENGL_ES_30", "VULKAN"};
        for (int i = 0; i < 2; i++) {
            WorkloadResult workloadResult = stored.getAllWorkloads().get(i).getResults().get(0);
            assertEquals(Status.OK, workloadResult.getStatus());
            WorkloadResultItem perSecond = workloadResult.getPrimaryResultItem();
            assertEquals("FARANDOLE_" + apis[i] + "_DRAWCALLS_PER_SECOND_CUSTOM",
                    ((TypedWorkloadResultItem) perSecond).getResultType().getJavaConstantName());
            // The primary value divided by the first secondary value must fall between 5 and 100:
            // a primary of 30000 and a secondary of 1000 give 30.
            double framesPerSecond = perSecond.getValue() / workloadResult.getSecondaryResultItems().get(0).getValue();
            assertTrue("frames of about 1/30 s: " + framesPerSecond, framesPerSecond > 5 && framesPerSecond < 100);
        }

        MonitoringData monitoring = BenchmarkResultStorageUtil.readMonitoringCsv(zip);
        Series drawCalls = monitoring.getSeriesMap().get(new DrawCallsSeriesKey());
        int samples = 0;
        // Only rows that hold a draw-call value are counted and checked against the run's time
        // span.
        for (int i = 0; i < monitoring.getSampleCount(); i++) {
            if (drawCalls.getValue(i) != null) {
                samples++;
                assertTrue("sample within the run", monitoring.getTime(i) > start && monitoring.getTime(i) < end);
            }
        }
        // Two workloads together must leave at least four draw-call samples.
        assertTrue("a draw-call sample a second of each workload", samples >= 4);
    }

    /** The run's three workloads (graphics tests 1 and 2, physics) measured their fps, and its scores come from them. */
    private static void assertScoresOfMeasuredFps(BenchmarkRunState stored) {
        double[] fps = new double[3];
        for (int i = 0; i < 3; i++) {
            WorkloadResult workloadResult = stored.getAllWorkloads().get(i).getResults().get(0);
            assertEquals(Status.OK, workloadResult.getStatus());
            fps[i] = workloadResult.getPrimaryResultItem().getValue();
            // Above 20 fps, so the values must come from frames actually drawn.
            assertTrue(fps[i] > 20);
        }
        // The graphics score is POINTS_PER_FPS times the harmonic mean of the two graphics fps: 40
        // and 60 give 2·40·60/100 = 48. Physics is POINTS_PER_FPS times its fps, and the overall
        // score is the harmonic mean of the two scores; each is rounded before it is compared with
        // the stored integer.
        double graphics = ScoreFormulas.POINTS_PER_FPS * 2 * fps[0] * fps[1] / (fps[0] + fps[1]);
        double physics = ScoreFormulas.POINTS_PER_FPS * fps[2];
        assertEquals(Math.round(graphics), score(stored, ResultBaseType.GRAPHICS_SCORE));
        assertEquals(Math.round(physics), score(stored, ResultBaseType.PHYSICS_SCORE));
        assertEquals(Math.round(2 * graphics * physics / (graphics + physics)), score(stored, ResultBaseType.DM_SCORE));
    }

    /** Starts the test from the main screen as its page does and runs it; the stored run. */
    private BenchmarkRunState runFromMainScreen(String family, String preset, String... hosts) throws Exception {
        // A new main screen each time; the previous one was destroyed in awaitRunStarted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).getNextStartedActivityForResult(); // the GL check, not answered here
        Booga.getJavaScriptBridge().start(family, preset);
        shadowOf(Looper.getMainLooper()).idle();
        return BenchmarkResultStorageUtil.readBenchmarkRunState(awaitRunStarted(main, hosts));
    }

    /** Runs the run the main screen started with the given workload hosts and hands its result back; its package. */
    private static File awaitRunStarted(ActivityController<MainActivity> main, String... hosts)
            throws Exception {
        // Takes the run the main screen started for a result; if none was started, this throws.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        ActivityController<DmUiBenchmarkRunActivity> run =
                Robolectric.buildActivity(DmUiBenchmarkRunActivity.class, started).setup();
        // The hosts must be started in exactly the given order, one per workload.
        for (String host : hosts) {
            assertEquals(host, runStarted(run));
        }
        Intent result = awaitResult(run.get());
        assertNull(result.getStringExtra("com.nornetec.android.BenchmarkErrorMessage"));
        run.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, result);
        // The dialog is captured right after the result is handed back, and the wait lasts until
        // it is dismissed.
        final Dialog opening = ShadowDialog.getLatestDialog(); // "opening result", until the score details open
        advanceUntil(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !opening.isShowing();
            }
        });
        // The main screen is destroyed so that a test calling runFromMainScreen twice builds a
        // fresh one each time.
        main.stop().destroy();
        return new File(result.getStringExtra("com.nornetec.android.BenchmarkResultZip"));
    }

    @Test
    public void slingShotAndIceStormUltraRunsAreStoredWithTheScoresOfTheirWorkloads() throws Exception {
        app.getSharedPreferences("USER_PREFERENCES_FILE", 0).edit().putBoolean("benchmark_settings_rundemo", false).commit();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000); // a 4 GB data partition
        // A different class that is also called WorkloadActivity, so it is named by its full class
        // name.
        String slingShotHost = com.nornetec.dmarkan.workload.workload.WorkloadActivity.class.getName();
        // One run per preset; the first workload's result type carries the preset, e.g.
        // "SlingShotGt1Es30".
        for (String preset : new String[] {"Es30", "Es31"}) {
            BenchmarkRunState stored = runFromMainScreen("SLING_SHOT", preset, slingShotHost, slingShotHost, slingShotHost);
            assertEquals("SlingShotGt1" + preset, ((TypedWorkloadResultItem) stored.getAllWorkloads().get(0).getResults()
                    .get(0).getPrimaryResultItem()).getResultType().getCamelCaseName());
            assertScoresOfMeasuredFps(stored);
        }
        String iceStormHost = WorkloadActivity.class.getName();
        assertScoresOfMeasuredFps(runFromMainScreen("ICE_STORM_ULTRA", "P", iceStormHost, iceStormHost, iceStormHost));
    }

    @Test
    public void apiChosenForTheOverheadTestIsKeptThroughTheMemoryWarning() throws Exception {
        // A data partition this small makes the start ask for confirmation first; the positive
        // button goes on with the run.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000); // 400 MB, below 1 GB
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).getNextStartedActivityForResult(); // the GL check, not answered here
        Booga.getJavaScriptBridge().start("FARANDOLE", "C", "OPENGL_ES_30");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BenchmarkRunState stored = BenchmarkResultStorageUtil.readBenchmarkRunState(
                awaitRunStarted(main, ApiOverheadOpenGlWorkloadActivity.class.getName()));
        // Only the OpenGL ES workload was run, so the API passed to start survived the
        // confirmation.
        assertEquals(1, stored.getAllWorkloads().size());
        assertEquals("FARANDOLE_OPENGL_ES_30_DRAWCALLS_PER_SECOND_CUSTOM", ((TypedWorkloadResultItem) stored
                .getAllWorkloads().get(0).getResults().get(0).getPrimaryResultItem()).getResultType().getJavaConstantName());
    }

    /**
     * Returns the first result with the given base type and fails the test if there is none.
     */
    private static int score(BenchmarkRunState run, ResultBaseType type) {
        for (BenchmarkResult result : run.getResults()) {
            if (result.getResultType().getResultBaseType() == type) {
                return result.getIntValue();
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void automationRunFromARunFileStoresItsPackageAndClosesOnceItIsScanned() throws Exception {
        File runFile = new File(app.getCacheDir(), "run.xml");
        // A run file holding only the physics workload set.
        Files.write(runXml(WorkloadSetTypeEnum.ICE_STORM_PHYSICS_PERFORMANCE), runFile, Charsets.UTF_8);
        ActivityController<DmAutomationBenchmarkRunActivity> run = Robolectric.buildActivity(
                DmAutomationBenchmarkRunActivity.class,
                new Intent().putExtra("com.nornetec.android.BenchmarkFilePath", runFile.getPath())).setup();
        assertEquals(WorkloadActivity.class.getName(), runStarted(run));
        Intent result = awaitResult(run.get());

        String zip = result.getStringExtra("com.nornetec.android.BenchmarkResultZip");
        BenchmarkRunState stored = BenchmarkResultStorageUtil.readBenchmarkRunState(new File(zip));
        assertEquals(ResultBaseType.PHYSICS_SCORE, stored.getResults().get(0).getResultType().getResultBaseType());
        // The result zip was handed to the media scanner; the run is still open because it closes
        // only once the scan is reported.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(zip));
        assertFalse("waits for the media scanner", run.get().isFinishing());
    }

    @Test
    public void runFileThatCannotBeReadClosesTheRunWithTheMissingRunError() throws Exception {
        // Only create is run: the unreadable file is detected in onCreate, which already finishes
        // the activity.
        ActivityController<DmUiBenchmarkRunActivity> run = Robolectric.buildActivity(DmUiBenchmarkRunActivity.class,
                new Intent().putExtra("com.nornetec.android.BenchmarkFilePath", new File(app.getCacheDir(), "none.xml").getPath()))
                .create();

        assertTrue(run.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(run.get()).getResultCode());
        // The error goes back in an extra of a RESULT_OK result rather than as a cancel.
        assertEquals("No valid benchmark run xml to run",
                shadowOf(run.get()).getResultIntent().getStringExtra("com.nornetec.android.BenchmarkRunError"));
        // Only destroy is needed, since the activity never got past create.
        run.destroy();
    }

    @Test
    public void backInTheUiRunClosesItWithTheCancelRecorded() throws Exception {
        ActivityController<DmUiBenchmarkRunActivity> run = Robolectric.buildActivity(DmUiBenchmarkRunActivity.class,
                runIntent(runXml(WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE))).setup();
        // A full key press, down then up, as a device sends it.
        run.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue(run.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run.get()).getResultCode());
        // The cancel is recorded as the run's single error, and it came before any workload was
        // started.
        assertEquals(Status.CANCEL, run.get().getBenchmarkRunState().findSingleError().getStatus());
        assertNull("no workload started", shadowOf(run.get()).getNextStartedActivityForResult());
    }

    @Test
    public void workloadThatNeverReturnsEndsTheRunByTheWatchdog() throws Exception {
        ActivityController<DmUiBenchmarkRunActivity> run = Robolectric.buildActivity(DmUiBenchmarkRunActivity.class,
                runIntent(runXml(WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE))).setup();
        // Waits until the run has asked for its workload; the workload activity is never run, so
        // it never answers.
        advanceUntilState(run, BmRunExecutionFsmState.WORKLOAD_STARTED);
        // The run comes back to the front without any result from its workload, so only the
        // watchdog can end it.
        run.pause().resume();
        Intent result = awaitResult(run.get());

        // The error extra is JSON with title and message keys, while the stored run keeps the
        // watchdog's "Timeout" message.
        assertEquals("{\"title\":\"INIT_FAIL\",\"message\":\"INIT_FAIL_DESC\"}",
                result.getStringExtra("com.nornetec.android.BenchmarkErrorMessage"));
        BenchmarkRunState stored = BenchmarkResultStorageUtil.readBenchmarkRunState(
                new File(result.getStringExtra("com.nornetec.android.BenchmarkResultZip")));
        assertEquals("Timeout", stored.findSingleError().getMessage());
    }

    @Test
    public void batteryTestWaitsWhileTheBatteryIsTooLow() throws Exception {
        // At 50 % the run waits and shows a progress dialog; 95 % lets it go on, and the first
        // result records that 95 as the charge at the start.
        battery(50);
        ActivityController<BatteryTestRunActivity> run = Robolectric.buildActivity(BatteryTestRunActivity.class,
                runIntent(runXml(WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE))).setup();
        advanceUntilState(run, BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        battery(95);
        advanceUntilState(run, BmRunExecutionFsmState.WORKLOAD_STARTED);
        assertFalse(dialog.isShowing());
        assertEquals("charge at begin", 95, run.get().getBenchmarkRunState().getResults().get(0).getIntValue());
        // Torn down here, because the started workload is never run.
        run.pause().stop().destroy();
    }
}

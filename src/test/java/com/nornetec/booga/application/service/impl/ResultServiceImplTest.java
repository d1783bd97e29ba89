/*
 * Runs the result service on a Robolectric application context. Helper methods build Ice Storm run
 * states, write them into result files through the storage utility, and submit and store them. The
 * tests then check listing order, lookup by id, the JSON proxy output, chart data built from a
 * monitoring CSV, score rounding, conversion of the old version-6 database, and upload to a local
 * receiver. Every test depends on setUp loading the Ice Storm test database, because the helpers
 * and assertions look up tests and result types there.
 */
package com.nornetec.booga.application.service.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.activity.ResultCreator;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.model.result.ResultsDataSource;
import com.nornetec.booga.application.service.ResultServiceJsonProxy;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.stub.ResultReceiver;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultServiceImplTest {

    /**
     * Gives each test a fresh folder for the monitoring CSV and the receiver's upload directory;
     * JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before any helper, since TestDb.getTest and getResultTypeByTestAndBaseType read
        // the loaded Ice Storm family.
        TestDb.load(BenchmarkTestFamily.ICE_STORM);
    }

    /**
     * Results stored as the main screen stores a run's package, listed newest first and by score,
     * opened by id, and gone from the list once their package is deleted.
     */
    @Test
    public void storesListsOpensAndDropsDeletedResults() throws Exception {
        ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
        // Store order (4000, 9000, 6000) differs from score order, so the two listings below can
        // tell time ordering from score ordering.
        BenchmarkResultDbEntry extreme = store(service, Preset.EXTREME, 4000);
        BenchmarkResultDbEntry performance = store(service, Preset.PERFORMANCE, 9000);
        BenchmarkResultDbEntry extreme2 = store(service, Preset.EXTREME, 6000);

        // getResults lists newest first: extreme2 was stored last and comes first, and extreme was
        // stored first and comes last.
        assertEquals(ids(extreme2, performance, extreme), ids(service.getResults()));
        // Ordering by score is ascending here: 4000, 6000, 9000 gives extreme, extreme2,
        // performance.
        assertEquals(ids(extreme, extreme2, performance),
                ids(new ResultsDataSource(context).getAllResults(ResultsDataSource.ORDER_BY_SCORE)));
        // The best result is the highest score, the 9000 Performance run.
        assertEquals(performance.getId(), service.getBestResult().getId());
        assertEquals(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE),
                service.getResultById(performance.getId()).getResult().getTestAndPresetType());

        // The proxy takes an int id, so the long id from the entry is narrowed.
        BenchmarkResultDbEntry opened = new ResultServiceJsonProxy(service).findResult((int) extreme2.getId());
        assertEquals(6000, opened.getResult().getOverallScore());
        // The proxy's listing formats dates as two digits, dot, two digits, dot, four digits, then
        // hours and minutes.
        assertTrue(new JSONArray(new ResultServiceJsonProxy(service).getResults()).getJSONObject(0).getString("date")
                .matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(extreme2.getResultFilePath(), opened.getResultFilePath());

        // Deleting the package file takes the result out of the listing and makes lookup by id
        // return null. The service therefore follows the files on disk, not only its database
        // rows.
        assertTrue(new File(performance.getResultFilePath()).delete());
        assertEquals(ids(extreme2, extreme), ids(service.getResults()));
        assertNull(service.getResultById(performance.getId()));
    }

    /**
     * Opening a result as the main screen does: its chart data holds the work of its workloads
     * only, with the time between them left out, and its details are the entry. A lone work event
     * is dropped.
     */
    @Test
    public void opensAResultWithItsChartDataAndDetails() throws Exception {
        // Sample times are in seconds. Only samples between a begin and an end of workload work
        // count, and chart time runs only while work is going on. GT1 works from 101 to 103 and
        // GT2 from 120 to 122. The 102 sample is therefore at 1.0, and the 121.5 sample is at 2
        // (all of GT1) plus 1.5, which gives 3.5.
        MonitoringData data = new MonitoringData();
        data.addSample(100, ImmutableMap.of(cpu(0), "10", cpu(1), "30", fps(), "5"));
        data.addSample(101, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, "GT1")));
        data.addSample(102, ImmutableMap.of(cpu(0), "50", cpu(1), "70", fps(), "60.5"));
        data.addSample(103, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.END_WORKLOAD_WORK, "GT1")));
        // Falls between the two workloads, so it is left out of every series.
        data.addSample(110, ImmutableMap.of(cpu(0), "90", fps(), "1"));
        // The GT2 marker is placed at 2.0, the work time GT1 used up before GT2 began.
        data.addSample(120, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, "GT2")));
        data.addSample(121.5, ImmutableMap.of(cpu(0), "20", cpu(1), "40", fps(), "30.25"));
        data.addSample(122, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.END_WORKLOAD_WORK, "GT2")));
        // an end without its begin is dropped
        data.addSample(130, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.END_WORKLOAD_WORK, "DEMO")));
        // Comes after all work ends and is left out.
        data.addSample(131, ImmutableMap.of(cpu(0), "1", fps(), "2"));
        File csv = temp.newFile("Monitoring.csv");
        new CsvWriter(csv).write(data);
        ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
        // false keeps the result from being sent to the receiver; the submission test passes true.
        BenchmarkResultDbEntry stored = service.submitAndStoreResult(resultFile(Preset.EXTREME, 5000, csv), false);

        BenchmarkResultDbEntry opened = new ResultServiceJsonProxy(service).findResult((int) stored.getId());
        Map<?, ?> chart = JsonUtil.deserialize(ResultCreator.createResult(opened), Map.class);
        // Only the two in-work fps samples remain: 60.5 and 30.25.
        assertEquals(ImmutableMap.of("time", asList(1.0, 3.5), "value", asList(60.5, 30.25)), chart.get("fps"));
        // The two CPU series combine per sample. At 102, cpu0=50 and cpu1=70 give high 70, low 50
        // and average 60. At 121.5, the values 20 and 40 give 40, 20 and 30.
        assertEquals(ImmutableMap.of("time", asList(1.0, 3.5), "high", asList(70.0, 40.0), "low", asList(50.0, 20.0),
                "avg", asList(60.0, 30.0)), chart.get("cpu"));
        // Markers carry names ending in _X, while the workloads list below uses the full preset
        // name.
        assertEquals(ImmutableMap.of("time", asList(0.0, 2.0), "name", asList("ICE_STORM_GT1_X", "ICE_STORM_GT2_X")),
                chart.get("markers"));
        assertEquals(asList("ICE_STORM_GT1_EXTREME", "ICE_STORM_GT2_EXTREME"), chart.get("workloads"));

        // The details JSON is the entry itself, with its id, file path and nested result.
        Map<?, ?> details = JsonUtil.deserialize(ResultCreator.createDetails(opened), Map.class);
        assertEquals((int) stored.getId(), details.get("id"));
        assertEquals(stored.getResultFilePath(), details.get("resultFilePath"));
        assertEquals(5000, ((Map<?, ?>) details.get("result")).get("overallScore"));
    }

    /**
     * The returned entry has its fps rounded to one decimal and the overall score first; the store
     * keeps full precision.
     */
    @Test
    public void returnedEntryIsRoundedAndSortedWhileTheStoreKeepsFullPrecision() {
        ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
        BenchmarkResultDbEntry stored = store(service, Preset.EXTREME, 5000);

        // The sub-scores are sorted so that the overall DM_SCORE comes before the GT1 score.
        assertEquals(ResultBaseType.DM_SCORE, stored.getResult().getSubScores().get(0).getResultType().getResultBaseType());
        // The entry returned from storing has GT1 59.94 rounded to one decimal, so an exact
        // comparison holds.
        assertEquals(59.9, gt1(stored), 0);
        // The listing reads the stored data and keeps the full 59.94.
        assertEquals(59.94, gt1(service.getResults().get(0)), 1e-9);
        // Lookup by id rounds the same way as the returned entry.
        assertEquals(59.9, gt1(service.getResultById(stored.getId())), 0);
    }

    /** Stores an Extreme and a Performance row in the old version-6 database. */
    private void storeTwoOldRows() {
        // Fully qualified because the imported ResultsDataSource of the new code has the same
        // simple name.
        com.nornetec.dmandroid.application.model.result.ResultsDataSource old =
                new com.nornetec.dmandroid.application.model.result.ResultsDataSource(context);
        old.open();
        old.storeResult(oldResult(BenchmarkTest.ICE_STORM_EXTREME, 5100, 1400000000000L));
        // The Performance row has the later date, 500000 ms after the Extreme row.
        old.storeResult(oldResult(BenchmarkTest.ICE_STORM_PERFORMANCE, 8200, 1400000500000L));
        old.close();
    }

    /**
     * Two rows of the old version-6 database become two stored results with their old date,
     * Android version and scores, and the old database is gone.
     */
    @Test
    public void convertsVersion6DatabaseAndDeletesIt() {
        storeTwoOldRows();
        // Opens the old database file by name to set androidversion, which oldResult gives no way
        // to set.
        SQLiteDatabase db = context.openOrCreateDatabase("3dmark_local_results.db", Context.MODE_PRIVATE, null);
        // The row with the later date gets 4.4.2 and the other row gets 4.3.
        db.execSQL("update results set androidversion = case when date = ? then ? else ? end",
                new Object[] {1400000500000L, "4.4.2", "4.3"}); // rows stored on older devices
        db.close();
        // Precondition: the old file exists, so its absence after conversion shows that conversion
        // deleted it.
        assertTrue(context.getDatabasePath("3dmark_local_results.db").exists());

        ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
        service.convertLegacyDatabases();

        assertFalse(context.getDatabasePath("3dmark_local_results.db").exists());
        List<BenchmarkResultDbEntry> results = service.getResults();
        assertEquals(2, results.size());
        // Performance comes first because converted results keep their old dates and the listing
        // is newest first.
        BenchmarkResultDbEntry performance = results.get(0);
        assertEquals(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE),
                performance.getResult().getTestAndPresetType());
        assertEquals(8200, performance.getResult().getOverallScore());
        assertEquals(1400000500000L, performance.getUtcDate().getMillis());
        assertEquals("4.4.2", performance.getAndroidVersion());
        assertEquals("4.3", results.get(1).getAndroidVersion());
        assertEquals(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME),
                results.get(1).getResult().getTestAndPresetType());
        // The old GT1 fps of 59.5 survives conversion exactly.
        assertEquals(59.5, gt1(service.getResultById(results.get(1).getId())), 0);
    }

    /**
     * A row of the old database whose fps is empty is left out; the other row is converted and the old database
     * is gone.
     */
    @Test
    public void convertsTheOtherRowsWhenARowDoesNotConvert() {
        storeTwoOldRows();
        SQLiteDatabase db = context.openOrCreateDatabase("3dmark_local_results.db", Context.MODE_PRIVATE, null);
        // Empties the fps of the Extreme row, the one with the earlier date, so only that row
        // fails to convert.
        db.execSQL("update results set gt1_fps = '' where date = ?", new Object[] {1400000000000L});
        db.close();

        ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
        service.convertLegacyDatabases();

        // The old database is deleted even though one of its rows was skipped.
        assertFalse(context.getDatabasePath("3dmark_local_results.db").exists());
        List<BenchmarkResultDbEntry> results = service.getResults();
        assertEquals(1, results.size());
        assertEquals(8200, results.get(0).getResult().getOverallScore());
    }

    /**
     * An old database of another version is left where it is, and nothing is stored.
     */
    @Test
    public void leavesOldDatabaseOfAnotherVersion() {
        SQLiteDatabase db = context.openOrCreateDatabase("3dmark_local_results.db", Context.MODE_PRIVATE, null);
        // Version 5 instead of 6, so conversion must leave this file alone.
        db.setVersion(5);
        db.close();

        ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
        service.convertLegacyDatabases();

        assertTrue(context.getDatabasePath("3dmark_local_results.db").exists());
        assertEquals(0, service.getResults().size());
    }

    /**
     * A result submitted on store arrives at the receiver, with its result XML at the legacy
     * receiver.
     */
    @Test
    public void submittedResultArrivesAtTheReceiver() throws Exception {
        File received = temp.newFolder();
        // Port 0 lets the receiver take a free port; getBaseUrl gives the address it actually
        // bound.
        ResultReceiver receiver = new ResultReceiver(received, 0).start();
        try {
            // Both receiver URLs are JVM-wide system properties, set before the service is built
            // and cleared in finally so they do not carry into other tests.
            System.setProperty("results.receiverUrl", receiver.getBaseUrl() + "/receiver/");
            System.setProperty("results.legacyReceiverUrl", receiver.getBaseUrl() + "/dibbs/receiver/dma");
            ResultServiceImpl service = new ResultServiceImpl(context, Product.DM_ANDROID);
            File resultFile = resultFile(Preset.EXTREME, 5000);

            service.submitAndStoreResult(resultFile, true);

            // The receiver stores uploads under receiver/3dma/ with the result file's own name.
            File arrived = new File(received, "receiver/3dma/" + resultFile.getName());
            File legacyFolder = new File(received, "dibbs/receiver/dma");
            // Polls at most 100 times 50 ms, about 5 seconds, until both the result file and the
            // legacy folder have appeared.
            for (int i = 0; i < 100 && !(arrived.exists() && legacyFolder.exists()); i++) {
                Thread.sleep(50);
            }
            assertTrue(Files.readAllBytes(arrived.toPath()).length > 0);
            // ISO-8859-1 maps every byte to one char, so this compares the uploaded file with the
            // local one byte for byte.
            assertEquals(new String(Files.readAllBytes(resultFile.toPath()), "ISO-8859-1"),
                    new String(Files.readAllBytes(arrived.toPath()), "ISO-8859-1"));
            // Exactly one file reaches the legacy receiver for this one result.
            assertEquals(1, legacyFolder.list().length);
        } finally {
            System.clearProperty("results.receiverUrl");
            System.clearProperty("results.legacyReceiverUrl");
            receiver.stop();
        }
    }

    /**
     * Stores one result without submitting it, then waits so the next result gets a later store
     * time.
     */
    private BenchmarkResultDbEntry store(ResultServiceImpl service, Preset preset, int score) {
        BenchmarkResultDbEntry entry = service.submitAndStoreResult(resultFile(preset, score), false);
        try {
            Thread.sleep(5); // results are listed by store time, to the millisecond
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure, since the helper declares no checked
            // exceptions.
            throw new AssertionError(e);
        }
        return entry;
    }

    /**
     * An Ice Storm run with its overall score and a GT1 result of 59.94 fps.
     */
    private File resultFile(Preset preset, int score) {
        return resultFile(preset, score, null);
    }

    /**
     * Builds the run state: product at version 1.3, the test at version 1.2 run explicitly, the
     * overall DM_SCORE, and one GT1 set and workload for the preset whose primary item is 59.94.
     * It then writes the result file. A null monitoringCsv gives a file without monitoring data.
     */
    private File resultFile(Preset preset, int score, File monitoringCsv) {
        TestAndPresetType test = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, preset);
        BenchmarkRunState state = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.3"), new BenchmarkTestInfoItem(
                new BenchmarkTestVersion(test, new Version("1.2")), TestRunType.EXPLICIT));
        state.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByTestAndBaseType(test, ResultBaseType.DM_SCORE), score));
        // Builds the enum name from the preset, for example ICE_STORM_GT1_EXTREME; valueOf throws
        // IllegalArgumentException if no such constant exists.
        WorkloadSet set = new WorkloadSet(WorkloadSetTypeEnum.valueOf("ICE_STORM_GT1_" + preset.name()), state);
        Workload workload = new Workload(WorkloadType.valueOf("ICE_STORM_GT1_" + preset.name()), set);
        WorkloadResult result = new WorkloadResult(0, Status.OK);
        result.setPrimaryResultItem(new TypedWorkloadResultItem(
                TestDb.getResultTypeByTestAndBaseType(test, ResultBaseType.GT_1), 59.94));
        workload.addResult(result);
        set.addWorkload(workload);
        state.addSet(set);
        return BenchmarkResultStorageUtil.createResultFile(context, state, monitoringCsv, null);
    }

    /**
     * One CPU load series per core, named cpu0, cpu1 and so on; the chart combines them into high,
     * low and average.
     */
    private static SeriesKey cpu(int i) {
        return new SeriesKey(VariableType.CPU_LOAD, "cpu" + i);
    }

    private static SeriesKey fps() {
        return new SeriesKey(VariableType.FRAMES_PER_SECOND, "gpu");
    }

    /**
     * Returns the event's string form, which is what the event series holds as its sample value.
     */
    private static String event(BenchmarkEventType type, String test) {
        return new Event(type, WorkloadSetTypeEnum.valueOf("ICE_STORM_" + test + "_EXTREME"),
                WorkloadType.valueOf("ICE_STORM_" + test + "_EXTREME"), 0, 0).toString();
    }

    /**
     * Builds a row for the old database. Graphics is one above the score and physics one below.
     * The fps values are exact in float, so they can be compared exactly after conversion.
     */
    private static com.nornetec.dmandroid.application.model.result.BenchmarkResult oldResult(BenchmarkTest test,
            float score, long date) {
        com.nornetec.dmandroid.application.model.result.BenchmarkResult result =
                new com.nornetec.dmandroid.application.model.result.BenchmarkResult();
        result.setBenchmarkTest(test);
        result.setMarkScore(score);
        result.setGraphicsScore(score + 1);
        result.setPhysicsScore(score - 1);
        result.setDemoFps(30.25f);
        result.setGt1Fps(59.5f);
        result.setGt2Fps(40.75f);
        result.setPhysicsFps(20.5f);
        result.setDate(new Date(date));
        result.setDefaultSettingsUsed(true);
        return result;
    }

    /**
     * Returns the first GT_1 sub-score and fails the test if the entry has none.
     */
    private static double gt1(BenchmarkResultDbEntry entry) {
        for (com.nornetec.sereia.model.SubScoreJson subScore : entry.getResult().getSubScores()) {
            if (subScore.getResultType().getResultBaseType() == ResultBaseType.GT_1) {
                return subScore.getScore();
            }
        }
        throw new AssertionError("no GT1 score in " + entry.getResult());
    }

    /**
     * Collects ids in argument order, so list equality checks both membership and order.
     */
    private static List<Long> ids(BenchmarkResultDbEntry... entries) {
        List<Long> ids = new ArrayList<>();
        for (BenchmarkResultDbEntry entry : entries) {
            ids.add(entry.getId());
        }
        return ids;
    }

    private static List<Long> ids(List<BenchmarkResultDbEntry> entries) {
        return ids(entries.toArray(new BenchmarkResultDbEntry[0]));
    }
}

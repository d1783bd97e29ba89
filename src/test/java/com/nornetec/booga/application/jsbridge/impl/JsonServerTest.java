/*
 * Starts the whole app from its launcher activity with the JSON server on a free loopback port. It
 * waits until the splash screen starts the next activity, then builds MainActivity from that
 * intent so that the server runs. Tests query the server over a real HttpURLConnection through
 * get(), which collects the status code, content type, cache headers and body. Work done off the
 * test thread reaches the UI only when the main looper runs, so the waiting loops sleep and idle
 * it in turn. stopApp destroys the main screen unless a test already has, clears the port property
 * and deletes the side-loaded package.
 */
package com.nornetec.booga.application.jsbridge.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.chops.ChopsTestContent;
import com.nornetec.dmandroid.application.DmAndroidConstants;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.MainActivity;
import com.nornetec.dmandroid.application.util.opengl.OpenGLTestActivity;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The local JSON API that the main screen serves on localhost, asked over HTTP: stored results and their monitoring
 * data, the product state, the device list; then the routing rules of the server and of its handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonServerTest {

    /**
     * Names the content package whose state the tests follow; the side-loaded file written for it
     * is SS followed by "-1.chops".
     */
    private static final String SS = "ss-android-data";

    private int port;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Starts the app as AppStartTest does, with the server on a free port of this machine. */
    @Before
    public void startApp() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed straight away so the
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The port is handed over through a system property, set before any activity is built.
        System.setProperty("jsonServer.port", Integer.toString(port));
        Application application = RuntimeEnvironment.getApplication();
        // The launcher activity is found through the package manager, so the start matches a real
        // launch.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        Intent next;
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s for the splash screen to start the next activity. Sleeping lets
        // background start-up work progress, and idling runs what it posts to the main thread.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
    }

    @After
    public void stopApp() {
        // serverRoutesByPrefixAndStopsWithTheScreen destroys the screen itself, so it is destroyed
        // here only if it still lives.
        if (!main.isDestroyed()) {
            controller.destroy();
        }
        System.clearProperty("jsonServer.port");
        // Removes the package that productStateFollowsACommand writes, so it does not carry over
        // to other tests.
        new File(DmAndroidConstants.DIR_SIDELOAD, SS + "-1.chops").delete();
    }

    /**
     * A stored result is listed, opened on the main screen, and its details and the charts of the chosen
     * workloads' monitoring data are answered for it.
     */
    @Test
    public void storedResultIsListedOpenedAndCharted() throws Exception {
        TestDb.load(BenchmarkTestFamily.ICE_STORM);
        MonitoringData data = new MonitoringData();
        // The unique value is sampled at time 100, before any workload begins, so it must appear
        // in no chart; it is also how leftover temporary files are recognized.
        String mark = Long.toString(System.nanoTime()); // a sample outside the workloads' work, charted nowhere
        data.addSample(100, ImmutableMap.of(fps(), mark));
        // The sample times place the workloads as GT1 from 101 to 103 (fps 60.5 at 102), PHYSICS
        // from 110 to 112 and GT2 from 120 to 122 (fps 30.25 at 121.5).
        data.addSample(101, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, "GT1")));
        data.addSample(102, ImmutableMap.of(fps(), "60.5"));
        data.addSample(103, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.END_WORKLOAD_WORK, "GT1")));
        data.addSample(110, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, "PHYSICS")));
        data.addSample(111, ImmutableMap.of(fps(), "20"));
        data.addSample(112, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.END_WORKLOAD_WORK, "PHYSICS")));
        data.addSample(120, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, "GT2")));
        data.addSample(121.5, ImmutableMap.of(fps(), "30.25"));
        data.addSample(122, ImmutableMap.of(EventSeriesKey.INSTANCE, event(BenchmarkEventType.END_WORKLOAD_WORK, "GT2")));
        File csv = File.createTempFile("Monitoring", ".csv");
        new CsvWriter(csv).write(data);
        // Stored through the result service, so the server's result storage lists it.
        BenchmarkResultDbEntry stored = new ResultServiceImpl(main, DmAndroidConstants.PRODUCT)
                .submitAndStoreResult(resultFile(5000, csv), false);

        JSONArray list = new JSONArray(get("/v1/result-storage/").body);
        assertEquals(1, list.length());
        assertEquals(stored.getId(), list.getJSONObject(0).getLong("id"));

        // Opening answers 200 at once, while the overlay loads the score details later; this waits
        // up to 20 s for it.
        assertEquals(200, get("/v1/result-storage/open/" + stored.getId()).code);
        WebView overlay = main.findViewById(R.id.overlayWebView);
        long end = System.currentTimeMillis() + 20000;
        while (!"file:///android_res/raw/view_scoredetails.html".equals(overlay.getUrl())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("file:///android_res/raw/view_scoredetails.html", overlay.getUrl());

        JSONObject details = new JSONObject(get("/v1/result-storage/details").body);
        assertEquals(stored.getResultFilePath(), details.getString("resultFilePath"));
        assertEquals(5000, details.getJSONObject("result").getInt("overallScore"));

        // the chosen workloads, "|"-joined, keep their work and leave out the time between
        JSONObject charts = new JSONObject(
                get("/v1/result-storage/graph?workloads=ICE_STORM_GT1_EXTREME%7CICE_STORM_GT2_EXTREME").body);
        assertEquals("{\"time\":[1,3.5],\"value\":[60.5,30.25]}", charts.getJSONObject("fps").toString());
        assertEquals("{\"time\":[0,2],\"name\":[\"ICE_STORM_GT1_EXTREME\",\"ICE_STORM_GT2_EXTREME\"]}",
                charts.getJSONObject("markers").toString());
        assertEquals("[\"ICE_STORM_GT1_EXTREME\",\"ICE_STORM_PHYSICS_EXTREME\",\"ICE_STORM_GT2_EXTREME\"]",
                charts.getJSONArray("workloads").toString());
        // the monitoring data taken out of the package for the charts is not left behind
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Scans temporary files whose names start with "nornetec" for the unique value; a file can
        // be deleted between listing and reading.
        for (File left : tmp.listFiles((dir, name) -> name.startsWith("nornetec"))) {
            try {
                assertFalse(left.getName(), new String(Files.readAllBytes(left.toPath()), "UTF-8").contains(mark));
            } catch (NoSuchFileException gone) {
                // removed meanwhile
            }
        }
    }

    /** The product state answered follows what a command of the page leads to. */
    @Test
    public void productStateFollowsACommand() throws Exception {
        // the start's discovery finds nothing: no network use, nothing side-loaded
        awaitDlcState("NOT_AVAILABLE");
        // Writes version 1 of the SS package, with a single 700-byte entry, into the side-load
        // folder, where the next discovery can find it.
        ChopsTestContent.writePackage(DmAndroidConstants.DIR_SIDELOAD, SS, 1,
                ImmutableMap.of("ss/data.bin", new byte[700]), 256);

        // Asking the bridge to update the product state triggers a new discovery, which should
        // find the side-loaded package.
        Booga.getJavaScriptBridge().updateProductState();

        awaitDlcState("INSTALLED");
    }

    /** After the main screen's compatibility update from the GL check, HTTP answers what the page reads. */
    @Test
    public void productStateAfterTheCompatibilityUpdateIsThePages() throws Exception {
        // Discovery must be idle first, so the compatibility update below is not overtaken by the
        // start's own state changes.
        awaitDlcState("NOT_AVAILABLE");
        get("/v1/product-state");
        // Simulates the GL check returning OpenGL ES 3.0 with no extensions, the result the main
        // screen uses for its compatibility update.
        shadowOf(main).receiveResult(new Intent(main, OpenGLTestActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra(MainActivity.OPENGL_DRIVER_VERSION, "OpenGL ES 3.0").putExtra(MainActivity.OPENGL_EXTENSIONS, ""));

        String page = Booga.getJavaScriptBridge().getProductState();

        // The HTTP body must be the exact string the page reads through the bridge.
        assertEquals(page, get("/v1/product-state").body);
        JSONArray benchmarks = new JSONObject(page).getJSONArray("benchmarks");
        for (int i = 0; i < benchmarks.length(); i++) {
            JSONArray tests = benchmarks.getJSONObject(i).getJSONArray("tests");
            for (int j = 0; j < tests.length(); j++) {
                // SLING_SHOT_ES_31 must be marked incompatible after an ES 3.0 report; if the test
                // is missing from every benchmark, the test fails.
                if ("SLING_SHOT_ES_31".equals(tests.getJSONObject(j).getString("benchmarkTest"))) {
                    assertFalse(tests.getJSONObject(j).getBoolean("compatible"));
                    return;
                }
            }
        }
        fail("no SLING_SHOT_ES_31");
    }

    /** The device list filtered and sorted, one device picked for comparison and read back, and my device. */
    @Test
    public void devicesFilteredPickedAndMine() throws Exception {
        // The unfiltered list is 2, 5, 4, 1, 3. Sorted by name, reversed and cut to 2, it gives 5,
        // 2. With the "|"-joined OS filter, device 5 drops out.
        assertEquals(asList(2, 5, 4, 1, 3), JavaScriptBridgeImplTest.ids(get("/v1/devices").body));
        assertEquals(asList(5, 2), JavaScriptBridgeImplTest.ids(get("/v1/devices/?sort=name&sortReverse=1&amount=2").body));
        assertEquals(asList(4, 3), JavaScriptBridgeImplTest.ids(get("/v1/devices/search?filter=corvo").body));
        assertEquals(asList(2, 4, 1, 3), JavaScriptBridgeImplTest.ids(get("/v1/devices/?osFilter=Android%7CWindows").body));
        // This host is no listed device, so my device has id -1, as it does through the bridge.
        assertEquals(-1, new JSONObject(get("/v1/devices/mydevice").body).getInt("id"));

        // The pick answers 200, but the overlay loads the details only once the main looper is
        // idled.
        assertEquals(200, get("/v1/devices/comparison-device/4").code);
        idle();
        assertEquals("file:///android_res/raw/view_devicedetails.html",
                ((WebView) main.findViewById(R.id.overlayWebView)).getUrl());
        assertEquals("Corvo Tab", new JSONObject(get("/v1/devices/comparison-device").body).getString("name"));
    }

    /**
     * The server: the first prefix that begins the path picks the handler, which answers without caching; no
     * prefix is a 404 of its own. The server stops with the main screen.
     */
    @Test
    public void serverRoutesByPrefixAndStopsWithTheScreen() throws Exception {
        // A path that no handler prefix begins gets the server's own 404: plain text, an empty
        // body and no Cache-Control header.
        Answer unknown = get("/v2/devices");
        assertEquals(404, unknown.code);
        assertEquals("text/plain", unknown.type);
        assertEquals("", unknown.body);
        assertNull(unknown.cacheControl);

        Answer state = get("/v1/product-state");
        assertEquals(200, state.code);
        assertEquals("application/json", state.type);
        assertEquals("no-cache, no-store, must-revalidate", state.cacheControl);
        assertEquals("no-cache", state.pragma);
        // the rest after the prefix matches none of the handler's paths
        assertEquals(500, get("/v1/devicesX").code);

        // Takes the screen through pause, stop and destroy; afterwards the connection is refused,
        // which shows the server stopped with the screen.
        controller.pause().stop().destroy();
        try {
            get("/v1/product-state");
            fail("the server still answers");
        } catch (ConnectException expected) {
            // stopped with the screen
        }
    }

    /**
     * The handlers: a path none of their patterns matches, or a method that throws, is a 500; asking for what is
     * not set is a 400.
     */
    @Test
    public void handlerRulesAnswerBadRequestsAndFailures() throws Exception {
        assertEquals(500, get("/v1/product-state/other").code);
        // An amount that is not a number makes the handler method throw, which becomes a 500.
        assertEquals(500, get("/v1/devices/?amount=many").code);
        // details need an opened result
        assertEquals(500, get("/v1/result-storage/details").code);
        // The id exceeds Long.MAX_VALUE (9223372036854775807), so it cannot be parsed as a long.
        assertEquals(500, get("/v1/result-storage/open/12345678901234567890").code);
        // no device picked for comparison yet
        Answer noDevice = get("/v1/devices/comparison-device");
        // An unset comparison device gives 400, still typed as JSON, with an empty body.
        assertEquals(400, noDevice.code);
        assertEquals("application/json", noDevice.type);
        assertEquals("", noDevice.body);
    }

    /**
     * Polls for up to 30 s. The SS entry's last seen state is kept across polls for the failure
     * message. The state counts only once discovery's overall state is IDLE, so a passing state in
     * the middle of a discovery is not taken as final.
     */
    private void awaitDlcState(String dlcState) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String last = null;
        while (System.currentTimeMillis() < end) {
            JSONObject state = new JSONObject(get("/v1/product-state").body);
            JSONArray dlcs = state.getJSONArray("benchmarks");
            for (int i = 0; i < dlcs.length(); i++) {
                if (SS.equals(dlcs.getJSONObject(i).getString("dlcName"))) {
                    last = dlcs.getJSONObject(i).getString("dlcState");
                }
            }
            if (dlcState.equals(last)
                    && "IDLE".equals(state.getJSONObject("discovery").getString("chopsOverallState"))) {
                return;
            }
            Thread.sleep(50);
            idle();
        }
        fail("waiting for " + dlcState + ", last " + last);
    }

    /**
     * One HTTP answer as get() collects it; the header fields are null when the server sends no
     * such header.
     */
    private static final class Answer {
        int code;
        String type;
        String cacheControl;
        String pragma;
        String body;
    }

    private Answer get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        Answer answer = new Answer();
        answer.code = connection.getResponseCode();
        answer.type = connection.getContentType();
        answer.cacheControl = connection.getHeaderField("Cache-Control");
        answer.pragma = connection.getHeaderField("Pragma");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // HttpURLConnection throws on getInputStream for status 400 and above, so those bodies
        // come from the error stream, which can be null; an absent body then reads as "".
        try (InputStream in = answer.code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                in.transferTo(body);
            }
        }
        answer.body = body.toString(StandardCharsets.UTF_8.name());
        return answer;
    }

    /** An Ice Storm Extreme run with its overall score. */
    private File resultFile(int score, File monitoringCsv) {
        // Builds a run state with product version 1.3 and test version 1.2, holding a single
        // DM_SCORE result with the given score, and writes it with the monitoring CSV into a
        // result file.
        TestAndPresetType test = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
        BenchmarkRunState state = new BenchmarkRunState(DmAndroidConstants.PRODUCT, new Version("1.3"),
                new BenchmarkTestInfoItem(new BenchmarkTestVersion(test, new Version("1.2")), TestRunType.EXPLICIT));
        state.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByTestAndBaseType(test, ResultBaseType.DM_SCORE), score));
        return BenchmarkResultStorageUtil.createResultFile(main, state, monitoringCsv, null);
    }

    private static SeriesKey fps() {
        // The fps series on the "gpu" source is what the graph answer returns under the "fps" key.
        return new SeriesKey(VariableType.FRAMES_PER_SECOND, "gpu");
    }

    /**
     * The workload's short name, such as "GT1", expands to the same ICE_STORM_…_EXTREME name for
     * both enums; the event is stored as its string form in the sample.
     */
    private static String event(BenchmarkEventType type, String workload) {
        return new Event(type, WorkloadSetTypeEnum.valueOf("ICE_STORM_" + workload + "_EXTREME"),
                WorkloadType.valueOf("ICE_STORM_" + workload + "_EXTREME"), 0, 0).toString();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

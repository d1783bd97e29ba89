/*
 * Hosts one native workload as an activity that serves as the NativeWorkloadProvider. onCreate
 * parses the settings and builds the wrapper, the Helper and the monitoring service, in that
 * order. The first onResume starts the run. Every resume starts a render thread, which onPause and
 * onDestroy stop by clearing the flag and joining the thread. When the wrapper reports completion,
 * the render thread posts finishWorkload to the UI thread. finishWorkload logs the end event,
 * builds the result, tears the wrapper down and finishes. Subclasses change the wrapper or the
 * event handling through createNativeWrapper and onWorkloadEvent.
 */
package com.nornetec.dmandroid.workload.workload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.FpsData;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SamplingInfoTypeEnum;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.GpuSeriesKey;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.nativewrapper.impl.IceStormNativeWrapperImpl;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.MonitoringDataService;
import com.nornetec.booga.workload.BundleKeys;
import com.nornetec.booga.workload.LegacyNativeWorkloadHelper;
import com.nornetec.booga.workload.NativeWorkloadProvider;
import com.nornetec.booga.workload.SystemInfoPoller;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one native workload for the run activity: started for a result with the workload's
 * settings XML (com.nornetec.android.SettingsXml, or WorkloadRunnerActivity's
 * BundleKeys.SETTINGS_XML_KEY), it hands them to the native wrapper, drives its frames on a render
 * thread of its own until the workload has finished, and returns the workload result XML, packed,
 * as com.nornetec.android.WorkloadResultXml, and plain under WorkloadRunnerActivity's
 * BundleKeys.RESULT_XML_KEY. While it runs, its monitoring data (system info, events, fps) goes to
 * a CSV file in the MONITORING_DATA_FOLDER setting's folder.
 */
public class WorkloadActivity extends Activity implements NativeWorkloadProvider {

    private static final Logger logger = LoggerFactory.getLogger(WorkloadActivity.class);
    /**
     * Sleep after each frame. The frame rate is therefore below 1000/16, about 62: a 10 ms
     * drawFrame gives 26 ms per loop, about 38 frames a second.
     */
    private static final int FRAME_INTERVAL_MS = 16;

    /**
     * Series for receiveFpsEvent samples: GPU frames-per-second data from the benchmark, with 1000
     * ms interval sampling, named gpu.
     */
    private final SeriesKey fpsKey = new GpuSeriesKey(new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000),
            DataSourceType.BENCHMARK, VariableType.FRAMES_PER_SECOND, "gpu");

    private String settingsXml;
    /**
     * Empty until the XML is parsed, so getSetting returns null for every type when no settings
     * arrived.
     */
    private List<ConcreteSetting> settings = ImmutableList.of();
    private NativeWrapperInterface nativeWrapper;
    private Helper helper;
    protected IWorkloadEventService workloadEventService;
    private SystemInfoPoller systemInfoPoller;
    /**
     * Set on the first onResume, so the native run is configured and started once; later resumes
     * only restart playback.
     */
    private boolean started = false;
    /**
     * Volatile because the UI thread clears it to stop rendering and the render thread clears it
     * when the workload finishes.
     */
    private volatile boolean rendering = false;
    /**
     * Set and cleared only by startRendering and stopRendering from lifecycle callbacks; the
     * render thread reads the flag, not this field.
     */
    private Thread renderThread;

    /**
     * Gives this host the helper's frame and result steps.
     */
    private static class Helper extends LegacyNativeWorkloadHelper {
        Helper(NativeWorkloadProvider workload) {
            // The second argument is true only if the settings carry FPS_LOG_INTERVAL. getSetting
            // must already work here, which is why onCreate parses the settings before building
            // the Helper.
            super(workload, workload.getSetting(SettingType.FPS_LOG_INTERVAL) != null);
        }

        /**
         * Each override only calls super. Redeclaring the protected methods inside this package is
         * what lets the enclosing activity call them on helper.
         */
        @Override
        protected void onStartRunningWorkload() {
            super.onStartRunningWorkload();
        }

        @Override
        protected void logFpsNew() {
            super.logFpsNew();
        }

        @Override
        protected WorkloadResult buildWorkloadResult() {
            return super.buildWorkloadResult();
        }
    }

    /**
     * Called once in onCreate, before the Helper is built. Subclasses return their own product's
     * wrapper.
     */
    protected NativeWrapperInterface createNativeWrapper() {
        return new IceStormNativeWrapperImpl(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The booga key is tried first. The fallback key is fully qualified because the imported
        // BundleKeys already takes the simple name.
        settingsXml = getIntent().getStringExtra(BundleKeys.SETTINGS_XML_KEY);
        if (settingsXml == null) { // started by WorkloadRunnerActivity, with its own key
            settingsXml = getIntent().getStringExtra(com.nornetec.dmandroid.workload.workload.BundleKeys.SETTINGS_XML_KEY);
        }
        if (settingsXml == null) {
            logger.error("no settings received");
        } else {
            // Parsed once. getSetting then searches this list on every lookup.
            settings = BenchmarkRunUtil.SERIALIZER.deserializeSettingsXml(settingsXml);
        }
        nativeWrapper = createNativeWrapper();
        helper = new Helper(this);

        Setting folder = getSetting(SettingType.MONITORING_DATA_FOLDER);
        // The file goes in the MONITORING_DATA_FOLDER path, or the app's files directory when that
        // setting is absent. It is named by nanoTime, e.g. 123456789.csv, so each run gets its own
        // file.
        File csv = new File(folder == null ? getFilesDir().getPath() : folder.getStringValue(), System.nanoTime() + ".csv");
        workloadEventService = new MonitoringDataService(this, csv);
        workloadEventService.configureDataBuffer(1);
        SystemInfoPoller.setPollingInterval(SystemInfoPoller.POLLING_DELAY_DEFAULT);
        systemInfoPoller = new SystemInfoPoller(getBaseContext(), workloadEventService);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!started) {
            started = true;
            // Resolution and settings reach the wrapper before onStartRunningWorkload begins the
            // run with them.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            nativeWrapper.setViewResolution(metrics.widthPixels, metrics.heightPixels);
            nativeWrapper.setSettings(settingsXml);
            helper.onStartRunningWorkload();
        } else {
            // Resumes the playback that onPause paused.
            nativeWrapper.play(true);
        }
        systemInfoPoller.startHardwareBroadcast();
        // A fresh render thread on every resume; the previous one was joined in onPause.
        startRendering();
    }

    @Override
    protected void onPause() {
        // Rendering stops and its thread is joined first, so no drawFrame overlaps the pause and
        // the flush.
        stopRendering();
        // Only an unfinished workload is paused; a finished one is left as it is for
        // finishWorkload.
        if (!nativeWrapper.isWorkloadFinished()) {
            nativeWrapper.play(false);
        }
        systemInfoPoller.pause();
        // Flushed on every pause, so the data reaches the CSV even if the activity never resumes.
        workloadEventService.flushMonitoringData();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The thread is stopped before tearDown, so no frame is drawn on a torn-down wrapper.
        stopRendering();
        nativeWrapper.tearDown();
        super.onDestroy();
    }

    private void startRendering() {
        rendering = true;
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderFrames();
            }
        }, "workload-render-thread");
        renderThread.start();
    }

    private void stopRendering() {
        rendering = false;
        // The join is skipped on the render thread itself, since a thread joining itself would
        // wait forever.
        if (renderThread != null && renderThread != Thread.currentThread()) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The reference is still dropped below, even if the
                // thread has not ended.
                Thread.currentThread().interrupt();
            }
            renderThread = null;
        }
    }

    /**
     * One frame per interval, with the helper's fps logging after each, until the workload has
     * finished; then the result goes back on the UI thread.
     */
    private void renderFrames() {
        // The flag is checked once per loop, so a stop is seen within one drawFrame plus
        // FRAME_INTERVAL_MS.
        while (rendering) {
            nativeWrapper.drawFrame();
            helper.logFpsNew();
            if (nativeWrapper.isWorkloadFinished()) {
                // Cleared so that no later loop runs. The return ends the thread without sleeping.
                rendering = false;
                // finishWorkload sets the activity's result and finishes it, so it is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWorkload();
                    }
                });
                return;
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends rendering without finishing the workload.
                return;
            }
        }
    }

    private void finishWorkload() {
        // Skips a repeated post or an exit already under way: once finish() has run, isFinishing
        // is true and no second result is built.
        if (isFinishing()) {
            return;
        }
        // The end event comes before the result is built and the data flushed. Subclass handlers
        // can therefore still query the wrapper and add series that reach the CSV.
        onWorkloadEvent(BenchmarkEventType.END_WORKLOAD_WORK);
        WorkloadResult result = helper.buildWorkloadResult();
        systemInfoPoller.pause();
        workloadEventService.flushMonitoringData();
        nativeWrapper.tearDown();

        // Serialized once; the same text fills both extras.
        String xml = BenchmarkRunUtil.SERIALIZER.serializeWorkloadResult(result);
        Intent data = new Intent();
        data.putExtra(BundleKeys.WORKLOAD_RESULT_XML_KEY, XmlUtil.pack(xml));
        data.putExtra(com.nornetec.dmandroid.workload.workload.BundleKeys.RESULT_XML_KEY, xml); // WorkloadRunnerActivity's key
        setResult(RESULT_OK, data);
        logger.info("workload finished: {}", result);
        finish();
    }

    @Override
    public Setting getSetting(SettingType type) {
        // The first setting of a type wins. Null means absent, and callers check for it.
        for (ConcreteSetting setting : settings) {
            if (setting.getType() == type) {
                return setting;
            }
        }
        return null;
    }

    @Override
    public NativeWrapperInterface getNativeWrapper() {
        return nativeWrapper;
    }

    /**
     * The event carries the workload's set and name; its pass and index are the run's to know.
     */
    @Override
    public void onWorkloadEvent(BenchmarkEventType type) {
        Setting setName = getSetting(SettingType.SET_NAME);
        Setting workloadName = getSetting(SettingType.WORKLOAD_NAME);
        // A missing SET_NAME or WORKLOAD_NAME gives a null set or workload in the event. The two
        // -1 values fill pass and index.
        Event event = new Event(type, setName == null ? null : WorkloadSetTypeUtil.getByName(setName.getStringValue()),
                workloadName == null ? null : WorkloadType.findByName(workloadName.getStringValue()), -1, -1);
        // The service receives the event as its toString text.
        workloadEventService.receiveWorkloadEvent(event.toString());
    }

    /**
     * The fps at the workload's player time.
     */
    @Override
    public void receiveFpsEvent(FpsData fpsData) {
        // One point per call, with the scene time as x and the fps as y, both as strings. For
        // example, scene time 2.5 and fps 59.8 add ("2.5", "59.8").
        workloadEventService.addSeries(fpsKey, ImmutableList.of(String.valueOf(fpsData.getSceneTime())),
                ImmutableList.of(String.valueOf(fpsData.getFps())));
    }

    @Override
    public void receiveFpsEvent(String json) {
        try {
            JsonNode node = JsonUtil.getCommonMapper().readTree(json);
            // Expects the fields bdpLogging, sceneTime and fps. A missing field makes get return
            // null, and the resulting NullPointerException is caught as a RuntimeException.
            receiveFpsEvent(new FpsData(node.get("bdpLogging").asBoolean(), (float) node.get("sceneTime").asDouble(),
                    (float) node.get("fps").asDouble()));
        } catch (IOException | RuntimeException e) {
            // A bad event is logged with its exception and dropped, so one malformed message does
            // not stop the run.
            logger.error("fps event {} left out", json, e);
        }
    }
}

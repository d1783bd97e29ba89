/*
 * Assembles the plan for a benchmark run. For the custom preset, the workloads and their settings
 * come from the user's saved preferences. For any other preset, the run uses the required
 * workloads, preceded by the demo only if the user selected it, with preset settings applied.
 * Every workload is wrapped in a WorkloadRun whose settings also carry its config XML path, the
 * license watermark and key, and a thread count based on the detected CPUs. The finished context
 * is stored on the Application object, and getBenchmarkRunContext reads it back from there.
 */
package com.nornetec.dmandroid.application.service;

import android.app.Activity;
import android.util.Log;

import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContextImpl;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.model.Preset;
import com.nornetec.dmandroid.workload.model.Workload;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;
import com.nornetec.dmandroid.workload.model.WorkloadRun;
import com.nornetec.dmandroid.workload.model.WorkloadRunImpl;
import com.nornetec.dmandroid.workload.model.WorkloadSettingId;
import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.model.WorkloadSettingsBuilder;
import com.nornetec.dmandroid.workload.workload.BenchmarkRunContextProvider;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BenchmarkRunContextServiceImpl implements BenchmarkRunContextService {

    private final LicenseKeyService licenseKeyService;
    private final PreferencesService preferencesService;
    /**
     * The activity is used only to reach its Application, which holds the current run context.
     */
    private final Activity context;
    
    private static final String TAG = "BmRunContextS";

    public BenchmarkRunContextServiceImpl(Activity context,
            LicenseKeyService licenseKeyService,
            PreferencesService preferencesService) {
        this.context = context;
        this.licenseKeyService = licenseKeyService;
        this.preferencesService = preferencesService;
    }
    
    /**
     * Every call builds a new context and replaces the one stored on the application. The order of
     * the runs follows the order of the workload selection.
     */
    @Override
    public BenchmarkRunContext createBenchmarkRunContext(BenchmarkTest benchmarkTest) {

        BenchmarkRunContextImpl benchmarkRunContext = new BenchmarkRunContextImpl(benchmarkTest);
        List<WorkloadRun> workloadRunList = new ArrayList<WorkloadRun>();

        if (benchmarkTest.isPreset(Preset.CUSTOM)) {
            for (Workload workload : getUserDefinedWorkloadSelection()) {
                workloadRunList.add(getWorkloadRun(workload, getCustomWorkloadSettings(workload)));
            }
        } else {
            for (Workload workload : getPresetWorkloadSelectionWithOptionalDemo()) {
                workloadRunList.add(getWorkloadRun(workload, getPresetWorkloadSettings(workload, benchmarkTest.getPreset())));
            }
        }
        benchmarkRunContext.setWorkloadRuns(workloadRunList);

        // The cast throws ClassCastException unless the app's Application class implements
        // BenchmarkRunContextProvider.
        BenchmarkRunContextProvider benchmarkRunContextProvider = (BenchmarkRunContextProvider) context.getApplication();
        benchmarkRunContextProvider.setCurrentBenchmarkRunContext(benchmarkRunContext);

        return benchmarkRunContext;
    }

    private ImmutableList<Workload> getUserDefinedWorkloadSelection() {
        return preferencesService.getWorkloadSelection();
    }

    /**
     * The saved selection only decides whether the demo is included, and if so it goes first. For
     * example, a saved selection of {demo, X} gives [demo, required workloads...], and X is
     * dropped because only REQUIRED_WORKLOADS follow.
     */
    private ImmutableList<Workload> getPresetWorkloadSelectionWithOptionalDemo() {
        ImmutableList.Builder<Workload> builder = new ImmutableList.Builder<Workload>();

        if (preferencesService.getWorkloadSelection().contains(WorkloadEnum.L9_DEMO_WORKLOAD)) {
            builder.add(WorkloadEnum.L9_DEMO_WORKLOAD);
        }
        builder.addAll(WorkloadEnum.REQUIRED_WORKLOADS);

        return builder.build();
    }

    private WorkloadRun getWorkloadRun(Workload workload, WorkloadSettings settings) {
        WorkloadRunImpl workloadRun = new WorkloadRunImpl();
        workloadRun.setWorkload(workload);
        workloadRun.setWorkloadSettings(settings);
        return workloadRun;
    }

    /**
     * Saved preference values are loaded into the builder first, and the generic settings are
     * applied on top of them.
     */
    private WorkloadSettings getCustomWorkloadSettings(Workload workload) {
        WorkloadSettingsBuilder builder = new WorkloadSettingsBuilder();
        preferencesService.getWorkloadSettings(builder);

        WorkloadSettings settings = genericSettings(builder, workload)
                .build();

        Log.d(TAG, "getCustomWorkloadSettings: " + settings.toString());
        
        return settings;
    }

    private WorkloadSettings getPresetWorkloadSettings(Workload workload, Preset preset) {
        WorkloadSettingsBuilder builder = new WorkloadSettingsBuilder();

        // The generic settings are applied before setPresetSettings, so the preset step runs after
        // the config path, watermark, key and thread count have been set.
        WorkloadSettings settings = genericSettings(builder, workload)
                .setPresetSettings(preset)
                .build();
        
        Log.d(TAG, "getPresetWorkloadSettings: " + settings.toString());
        
        return settings;
    }

    /**
     * Both the custom and preset paths share this step, so every run gets the same watermark,
     * license key and CPU-based thread count. Only the config path differs per workload.
     */
    private WorkloadSettingsBuilder genericSettings(WorkloadSettingsBuilder builder, Workload workload) {

        builder.setSetting(WorkloadSettingId.CONFIG_XML_PATH, workload.getNativeConfigXmlPath());
        builder.setSetting(WorkloadSettingId.WATERMARK, licenseKeyService.getWatermark());
        builder.setSetting(WorkloadSettingId.LICENSE_KEY, licenseKeyService.getKeyString());

        // Thread count will be same for all
        return builder.setThreadCountByDetectedCpuCount();
    }

    @Override
    public BenchmarkRunContext getBenchmarkRunContext() {
        BenchmarkRunContextProvider benchmarkRunContextProvider = (BenchmarkRunContextProvider) context.getApplication();
        return benchmarkRunContextProvider.getCurrentBenchmarkRunContext();
    }
}

/*
 * Turns one stored benchmark result into JSON strings for the result screens. createResult reads
 * the run state and monitoring CSV named by the entry's result file. Battery tests get per-pass
 * scores plus the battery level and temperature near the start of each repeat. Other tests get
 * time charts for battery, draw calls, temperature, CPU load and frequency, plus workload markers,
 * the workload list and, when no workload runs an unlimited preset, fps. The chart path reuses one
 * UiDataParameters object, so each builder sets UiDataType before its UiDataBuilder reads it. A
 * JSON failure gives "{}", and createDetails serializes the entry itself.
 */
package com.nornetec.booga.application.activity;

import android.support.v4.app.FragmentActivity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.ui.UiDataBuilder;
import com.nornetec.arielle.monitoring.ui.UiDataParameters;
import com.nornetec.arielle.monitoring.ui.UiDataTypeSimple;
import com.nornetec.arielle.monitoring.ui.UiDataTypeText;
import com.nornetec.arielle.monitoring.ui.UiDataTypes;
import com.nornetec.arielle.quirks.plugins.WorkloadSetToTestMapping;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.result.ChartData;
import com.nornetec.booga.result.EventChartData;
import com.nornetec.booga.result.HiloChartData;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultCreator {

    private static final boolean DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA = false;

    private static final int LARGE_BOGUS_DATA_AMOUNT = 10000;
    private static final int LARGE_BOGUS_MARKER_DATA_AMOUNT = 1000;

    /**
     * Amount of data samples forced into each chart series.
     */
    private static final int OPTIMAL_DATA_AMOUNT = 250;


    /**
     * Count handed to forceDataAmount of the marker chart, matching how OPTIMAL_DATA_AMOUNT is
     * used for the value charts.
     */
    private static final int OPTIMAL_MARKER_DATA_AMOUNT = 20;

    private static final boolean FORCE_OPTIMAL_DATA_AMOUNT = true;

    /**
     * One mapper per instance, used by both chart builders and by createDetails.
     */
    protected final ObjectMapper mapper = JsonUtil.getCommonMapper();
    protected static final Logger log = LoggerFactory.getLogger(FragmentActivity.class);
    /**
     * These four fields are filled only by readBasicData; until then readMonitoringData returns
     * null and both chart builders answer "{}".
     */
    private BenchmarkResultDbEntry entry;
    private BenchmarkRunState runState;
    private MonitoringData monitoringData;
    private Product product;

    /**
     * setEntry must come before readBasicData, which reads the result file path from the entry.
     * The battery flag of the stored result's test decides the JSON layout. Both paths get a null
     * workload array, so the chart path sets no workload filter of its own.
     */
    public static String createResult(BenchmarkResultDbEntry entry) {
        ResultCreator creator = new ResultCreator();
        creator.setEntry(entry);
        creator.readBasicData();
        if (entry.getResult().getTestAndPresetType().isBattery()) {
            return creator.createBatteryChartData(null);
        } else {
            return creator.createChartData(null);
        }
    }

    /**
     * Each array has runCount + 1 slots. With runCount 3 that is indexes 0..3, so every pass index
     * and every saved repeat must stay within that range. Slots that are never written stay 0 in
     * the output.
     */
    private String createBatteryChartData(String[] workloads) {
        String json;
        BenchmarkTestInfoItem infoItem = runState.findFirstExplicitBenchmarkTestInfoitem();
        int[] passTestResult = new int[runState.getRunCount() + 1];
        int[] passBatteryAtStart = new int[runState.getRunCount() + 1];
        int[] passTemperatureAtStart = new int[runState.getRunCount() + 1];
        MonitoringData data = readMonitoringData();
        // Returned before any series is scanned, so a result without monitoring data yields an
        // empty JSON object.
        if (data == null) {
            return "{}";
        }
        // scan test result for test pass scores
        for (BenchmarkResult result : runState.getResults()) {
            ResultType type = result.getResultType();
            // Only single-pass overall results count. A later result with the same pass index
            // overwrites the earlier score.
            if (type.getResultBaseType().getResultLevelType() == ResultLevelType.TEST_OVERALL_SINGLE_PASS) {
                int pass = result.getPassIndex();
                int score = result.getIntValue();
                passTestResult[pass] = score;
            }
        }
        // scan events for battery and temperature happening mostly at start of each repeat
        Map<SeriesKey, Series> map = data.getSeriesMap();
        // findMatchingSeries returns the first series of that variable type met in the map's
        // iteration order, or null.
        Series eventSeries = map.get(EventSeriesKey.INSTANCE);
        Series batterySeries = findMatchingSeries(VariableType.BATTERY_LEVEL, map);
        Series temperatureSeries = findMatchingSeries(VariableType.BATTERY_TEMPERATURE, map);
        // Capture state: an event with a new repeat index arms the flag. Values are taken from
        // that sample's successor or later, at the first sample where both battery and temperature
        // are present. lastSavedPoint counts captures, so slots fill in the order repeats are
        // discovered, not by the repeat index itself.
        boolean savePointsOnNextSample = false;
        int lastSavedPoint = 0;
        int lastDiscoveredPoint = -1;
        // Without both series the battery and temperature arrays stay all zero, but the pass
        // scores are still written.
        if (batterySeries != null && temperatureSeries != null) {
            for (int i = 0; i < data.getSampleCount(); ++i) {
                // The check runs before this sample's event is read, so an event at sample i is
                // never paired with values from sample i itself. Events at 5 and 40 for repeats 0
                // and 1, with values present at 6 and 41, fill slots 0 and 1.
                if (savePointsOnNextSample) {
                    String battery = batterySeries.getValue(i);
                    String temperature = temperatureSeries.getValue(i);
                    if (battery != null && temperature != null) {
                        savePointsOnNextSample = false;
                        // The readings are truncated, not rounded: "87.9" is stored as 87.
                        passBatteryAtStart[lastSavedPoint] = (int) Double.parseDouble(battery);
                        passTemperatureAtStart[lastSavedPoint] = (int) Double.parseDouble(temperature);
                        ++lastSavedPoint;
                    }
                }
                String stringValue = eventSeries.getValue(i);
                if (stringValue != null) {
                    Event event = new Event(stringValue);
                    log.info("event @{} repeatIndex: {} lastRepeatIndex: {}", i, event.repeatIndex, lastDiscoveredPoint);
                    // Negative repeat indexes and any index not above the last one seen are
                    // ignored. Further events of the same repeat therefore do not re-arm the flag.
                    // A new repeat seen before a capture only re-arms it, so that gap fills one
                    // slot.
                    if (event.repeatIndex >= 0 && (event.repeatIndex > lastDiscoveredPoint)) {
                        savePointsOnNextSample = true;
                        lastDiscoveredPoint = event.repeatIndex;
                    }
                }
            }
        }
        // make test pass scores series
        Map<String, Object> container = new HashMap<>();
        // The keys written are type (the test family name), isBattery, tests (a one-element
        // array), battery and temperature.
        container.put("type", infoItem.getTestAndPresetType().getBenchmarkTestFamily().name());
        container.put("isBattery", true);
        container.put("tests", new Object[]{
                wrapAsSeries("PCMA_WORK", passTestResult)});
        // make battery data series
        container.put("battery", wrapAsSeries("battery_percentage", passBatteryAtStart));
        // make temperature data series
        container.put("temperature", wrapAsSeries("temperature_celsius", passTemperatureAtStart));

        try {
            // On failure the stack trace is printed and "{}" is returned instead of partial JSON.
            json = mapper.writeValueAsString(container);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            json = "{}";
        }

        return json;
    }

    /**
     * Linear scan that stops at the first key whose variable type matches.
     */
    private Series findMatchingSeries(VariableType type, Map<SeriesKey, Series> map) {
        Series result = null;
        for (SeriesKey key : map.keySet()) {
            if (key.getVariableType() == type) {
                result = map.get(key);
                break;
            }
        }
        return result;
    }

    /**
     * Produces {"name": ..., "values": [...]} once serialized. The array is put into the map as
     * is, not copied.
     */
    private Map<String, Object> wrapAsSeries(String name, int[] values) {
        Map<String, Object> testResult = new HashMap<>();
        testResult.put("name", name);
        testResult.put("values", values);
        return testResult;
    }

    /**
     * Run state and monitoring data come from the same file object, and the product is fixed. That
     * product decides which UI data types createChartData looks up.
     */
    private void readBasicData() {
        File result = new File(entry.getResultFilePath());
        runState = BenchmarkResultStorageUtil.readBenchmarkRunState(result);
        monitoringData = BenchmarkResultStorageUtil.readMonitoringCsv(result);
        product = Product.PCM_ANDROID;
    }

    private void setEntry(BenchmarkResultDbEntry entry) {
        this.entry = entry;
    }

    /**
     * Each name must be an exact WorkloadType constant, or valueOf throws
     * IllegalArgumentException. A null or empty array leaves Workloads as UiDataParameters sets it
     * by default. The keep and contract settings below stay in force for every chart built
     * afterwards.
     */
    public String createChartData(String[] workloads) {
        String json;
        UiDataTypes uiDataTypes = new UiDataTypes(product);
        UiDataParameters uiDataParameters = new UiDataParameters();

        if (workloads != null && workloads.length > 0) {
            List<WorkloadType> workloadTypes = new ArrayList<>();

            for (String selectedWorkload : workloads) {
                workloadTypes.add(WorkloadType.valueOf(selectedWorkload));
            }
            uiDataParameters.Workloads = workloadTypes;
        }

        uiDataParameters.EventTypeKeepStart = BenchmarkEventType.BEGIN_WORKLOAD_WORK;
        uiDataParameters.EventTypeKeepEnd = BenchmarkEventType.END_WORKLOAD_WORK;
        uiDataParameters.contractSkippedTime = true;
        uiDataParameters.minContractTime = 0;

        MonitoringData data = readMonitoringData();
        if (data == null) {
            return "{}";
        }
        // Clears unpaired work events in the data's event series in place. The markers and the
        // workload list built below see the same cleared samples.
        handleMissingWorkloadWorkInit(data);

        Map<String, Object> container = new HashMap<>();

        // The shared parameters are changed before each call, and the overload builds its
        // UiDataBuilder from them right away. Only the current data type affects that chart.
        uiDataParameters.UiDataType = uiDataTypes.getBy(VariableType.BATTERY_LEVEL);
        container.put("battery", createChartData(data, uiDataParameters));

        uiDataParameters.UiDataType = uiDataTypes.getBy(VariableType.DRAWCALLS_PER_FRAME);
        container.put("drawcalls", createChartData(data, uiDataParameters));

        uiDataParameters.UiDataType = uiDataTypes.getBy(VariableType.BATTERY_TEMPERATURE);
        container.put("temperature", createChartData(data, uiDataParameters));

        // The divider is applied to high, low and average alike. CPU load keeps its values, while
        // a raw frequency of 1800000 becomes 1800.
        container.put("cpu", createHiloChartData(data, uiDataParameters, UnitType.PERCENTAGE, VariableType.CPU_LOAD, 1.0));
        container.put("cpuFrequency", createHiloChartData(data, uiDataParameters, UnitType.MHZ, VariableType.CPU_FREQUENCY, 1e3));

        container.put("markers", createMarkerChartData(data, uiDataParameters));

        // This call replaces Workloads in the shared parameters with an empty list. The fps chart
        // built afterwards uses that list, not the one chosen from the workloads array.
        Collection<WorkloadType> workloadTypes = createMarkerEntriesData(data, uiDataParameters);
        container.put("workloads", workloadTypes);

        // For runs with an unlimited workload the fps key is simply absent from the JSON.
        if (!isUnlimitedRun(workloadTypes)) {
            uiDataParameters.UiDataType = uiDataTypes.getBy(VariableType.FRAMES_PER_SECOND);
            container.put("fps", createChartData(data, uiDataParameters));
        }

        try {
            json = mapper.writeValueAsString(container);
        } catch (JsonProcessingException e) {
            log.error("unable to create json for chart", e);
            json = "{}";
        }

        return json;
    }

    /**
     * True when any workload uses one of the five unlimited presets. A null or empty collection
     * gives false.
     */
    private boolean isUnlimitedRun(Collection<WorkloadType> workloadTypes) {
        boolean result = false;
        if (workloadTypes != null) {
            for (WorkloadType workloadType : workloadTypes) {
                if (workloadType.getPreset() == Preset.UNLIMITED
                        || workloadType.getPreset() == Preset.ES_30_UNLIMITED
                        || workloadType.getPreset() == Preset.ES_31_UNLIMITED
                        || workloadType.getPreset() == Preset.ES_30_HDR_UNLIMITED
                        || workloadType.getPreset() == Preset.ES_31_HDR_UNLIMITED) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Pairs work events per workload set. A set that has only an END_WORKLOAD_WORK or only a
     * BEGIN_WORKLOAD_WORK event has that lone event cleared from its sample, so the other samples
     * keep their places. This happens before any chart is built from the same data.
     */
    private void handleMissingWorkloadWorkInit(MonitoringData data) {
        // If several keys have the EVENTS type, the last one met in iteration order is used.
        Map<SeriesKey, Series> map = data.getSeriesMap();
        Series eventSeries = null;

        class WorkloadIndexes {
            int endEventIndex = -1;
            int beginEventIndex = -1;
        }

        // Keyed by workload set, so the begin and end events of one set are compared against each
        // other.
        Map<WorkloadSetType, WorkloadIndexes> aggregatedIndexes = new HashMap<>();

        for (SeriesKey key : map.keySet()) {
            if (key.getVariableType() == VariableType.EVENTS) {
                eventSeries = map.get(key);
            }
        }
        if (eventSeries != null) {
            // scan events and create map
            for (int i = 0; i < eventSeries.samples.size(); i++) {
                String sampleString = eventSeries.getValue(i);
                if (sampleString != null) {
                    Event event = new Event(sampleString);
                    // endEventIndex holds the position of the last END_WORKLOAD_WORK event for
                    // the set, and beginEventIndex the last BEGIN_WORKLOAD_WORK. A later event of
                    // the same kind overwrites the earlier position.
                    if (event.type == BenchmarkEventType.END_WORKLOAD_WORK) {
                        WorkloadIndexes indexes = aggregatedIndexes.get(event.getWorkloadSet());
                        if (indexes == null) {
                            indexes = new WorkloadIndexes();
                        }
                        indexes.endEventIndex = i;
                        aggregatedIndexes.put(event.getWorkloadSet(), indexes);
                    } else if (event.type == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        WorkloadIndexes indexes = aggregatedIndexes.get(event.getWorkloadSet());
                        if (indexes == null) {
                            indexes = new WorkloadIndexes();
                        }
                        indexes.beginEventIndex = i;
                        aggregatedIndexes.put(event.getWorkloadSet(), indexes);
                    }
                }

            }
        }

        // Sets that have both events keep them. A set with BEGIN at 12 and no END gets sample 12
        // set to null.
        for (WorkloadIndexes indexes : aggregatedIndexes.values()) {
            if (indexes.endEventIndex == -1 && indexes.beginEventIndex > -1) {
                eventSeries.samples.set(indexes.beginEventIndex, null);
            } else if (indexes.beginEventIndex == -1 && indexes.endEventIndex > -1) {
                eventSeries.samples.set(indexes.endEventIndex, null);
            }
        }
    }

    /**
     * Collects the workload of each BEGIN_WORKLOAD_WORK event in the order first seen. The
     * LinkedHashSet drops repeats, so two runs of one workload list it once.
     */
    protected Set<WorkloadType> createMarkerEntriesData(final MonitoringData data,
                                                        final UiDataParameters uiDataParameters) {
        final Set<WorkloadType> workloads = new LinkedHashSet<>();

        uiDataParameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        uiDataParameters.Workloads = new ArrayList();
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(uiDataParameters, data);

        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder source, int index, double time, String value) {
                if (value != null) {
                    Event event = new Event(value);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        workloads.add(event.getWorkloadType());
                    }
                }
                return true;
            }
        });

        return workloads;
    }

    /**
     * Only BEGIN_WORKLOAD_WORK events become markers, at times rounded to milliseconds. For tests
     * whose products exclude DM_ANDROID the marker is the plain workload name, and PCMA_STORAGE
     * gets none. Otherwise the name is shortened by getUiMarkerName.
     */
    protected EventChartData createMarkerChartData(MonitoringData data, final UiDataParameters uiDataParameters) {
        final EventChartData eventChartData = new EventChartData();

        uiDataParameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(uiDataParameters, data);

        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder source, int index, double time, String value) {
                if (value != null) {
                    Event event = new Event(value);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        TestAndPresetType test = WorkloadSetToTestMapping.findTestAndPresetType(event.getWorkloadSet());
                        if (!test.getProducts().contains(Product.DM_ANDROID)) {
                            if (event.getWorkloadType() != WorkloadType.PCMA_STORAGE) {
                                eventChartData.addStartPoint(roundTimeValue(time), event.getWorkloadType().name());
                            }
                        } else {
                            log.error("Found  markername {} from workloadtype {}", getUiMarkerName(event.getWorkloadType().name()), event.getWorkloadType());
                            eventChartData.addStartPoint(roundTimeValue(time), getUiMarkerName(event.getWorkloadType().name()));
                        }
                    }
                }
                return true;
            }
        });

        eventChartData.forceDataAmount(OPTIMAL_MARKER_DATA_AMOUNT);

        return eventChartData;
    }

    private ResultType getUiResultType(WorkloadType workloadType) {
        ResultType resultType;
        if (workloadType == WorkloadType.PCMA_STORAGE) {
            resultType = TestDb.findResultTypeByJavaConstantName("PCMA_STORAGE_SCORE");
        } else if (workloadType == WorkloadType.PCMA_WEB_BROWSING) {
            resultType = TestDb.findResultTypeByJavaConstantName("PCMA_WEB_SCORE");
        } else if (workloadType == WorkloadType.PCMA_VIDEO_PLAYBACK) {
            resultType = TestDb.findResultTypeByJavaConstantName("PCMA_VIDEO_PLAYBACK_SCORE");
        } else if (workloadType == WorkloadType.PCMA_WRITING) {
            resultType = TestDb.findResultTypeByJavaConstantName("PCMA_WRITING_SCORE");
        } else if (workloadType == WorkloadType.PCMA_PHOTO_EDITING) {
            resultType = TestDb.findResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_SCORE");
        } else {
            resultType = TestDb.findResultTypeByJavaConstantName("UNKNOWN");
        }
        return resultType;
    }

    /**
     * Presets are tried in declaration order, and the first whose name is a suffix is replaced by
     * its short name. A name ending in ES_30_UNLIMITED also ends in UNLIMITED, so whichever preset
     * is declared first decides. String.replace swaps every occurrence, not only the suffix. With
     * no match the name is returned unchanged.
     */
    private String getUiMarkerName(String name) {
        String markerName = name;
        for (Preset preset : Preset.values()) {
            if (name.endsWith(preset.name())) {
                markerName = name.replace(preset.name(), preset.getShortName());
                break;
            }
        }
        return markerName;
    }

    /**
     * Three passes over the same variable. The HIGH pass appends one point per non-NaN sample,
     * with 0.0 in the low and average slots. The LOW and AVERAGE passes then overwrite those slots
     * in order. The k-th non-NaN low value lands beside the k-th high point, so the variants must
     * skip NaN at the same samples for the values to line up.
     */
    private HiloChartData createHiloChartData(MonitoringData data,
                                              final UiDataParameters uiDataParameters,
                                              UnitType unitType,
                                              VariableType variableType,
                                              final double divider) {
        final HiloChartData hiloChartData = new HiloChartData();

        uiDataParameters.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.HIGH);
        final UiDataBuilder<Double> uiDataBuilder = new UiDataBuilder<>(uiDataParameters, data);

        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder source, int index, double time, Double value) {
                if (!Double.isNaN(value)) {
                    hiloChartData.addPoint(roundTimeValue(time), value / divider, 0.0, 0.0);
                }
                return true;
            }
        });

        uiDataParameters.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.LOW);
        final UiDataBuilder<Double> lowDataBuilder = new UiDataBuilder<>(uiDataParameters, data);
        // AtomicInteger serves as a counter the anonymous delegate can change, since captured
        // locals must be effectively final.
        final AtomicInteger lowCounter = new AtomicInteger(0);

        lowDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder source, int index, double time, Double value) {
                if (!Double.isNaN(value)) {
                    hiloChartData.getLow().set(lowCounter.getAndIncrement(), value / divider);
                }
                return true;
            }
        });

        uiDataParameters.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.AVERAGE);
        final UiDataBuilder<Double> averageDataBuilder = new UiDataBuilder<>(uiDataParameters, data);
        final AtomicInteger averageCounter = new AtomicInteger(0);

        averageDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder source, int index, double time, Double value) {
                if (!Double.isNaN(value)) {
                    hiloChartData.getAvg().set(averageCounter.getAndIncrement(), value / divider);
                }
                return true;
            }
        });

        // Called only after all three passes, so low and average are complete before the data is
        // sized.
        hiloChartData.forceDataAmount(OPTIMAL_DATA_AMOUNT);

        return hiloChartData;
    }

    /**
     * Returns the data loaded by readBasicData, or null when none was read.
     */
    private MonitoringData readMonitoringData() {
        return monitoringData;
    }

    /**
     * NaN samples are skipped, so the chart holds only real values at millisecond-rounded times.
     */
    private ChartData createChartData(MonitoringData data, UiDataParameters uiDataParameters) {
        final ChartData chartData = new ChartData();
        UiDataBuilder<Double> uiDataBuilder = new UiDataBuilder<>(uiDataParameters, data);
        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int i, double time, Double value) {
                if (!Double.isNaN(value)) {
                    chartData.addPoint(roundTimeValue(time), value);
                }
                return true;
            }
        });

        chartData.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        return chartData;
    }

    /**
     * Rounds to three decimals: 12.34567 becomes 12345.67, rounds to 12346 and gives 12.346.
     */
    private double roundTimeValue(double time) {
        return Math.round(time * 1000.0) / 1000.0;
    }

    /**
     * The new instance is used only for its mapper; no result file is read. Any serialization
     * error yields "{}".
     */
    public static String createDetails(BenchmarkResultDbEntry entry) {
        ResultCreator creator = new ResultCreator();
        String json;
        try {
            json = creator.mapper.writeValueAsString(entry);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            json = "{}";
        }
        return json;
    }

}
